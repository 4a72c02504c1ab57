/*
 * Produces test data for a spout. Each call waits 100 ms, then returns one of five fixed sentences
 * paired with an integer. init must run before nextTuple because it creates the random generator.
 */
package raincoat.storm;

import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;
import backtype.storm.utils.Utils;

import java.util.Random;

import raincoat.api.Stream;

public class RandomSentenceStream implements Stream {
	Random _rand;

	@Override
	public Values nextTuple() {
		Utils.sleep(100);
		String[] sentences = new String[]{
				"the cow jumped over the moon",
				"an apple a day keeps the doctor away",
				"four score and seven years ago",
				"snow white and the seven dwarfs",
				"i am at two with nature"};
		int[] values = new int[]{1,2,3,4,5};
		int rnd = _rand.nextInt(sentences.length);
		String sentence = sentences[rnd];
		// The integer is picked with the same index as the sentence, so each sentence always
		// carries the same value; index 2 gives "four score and seven years ago" with 3.
		int value = values[rnd];
		return new Values(sentence, value);
	}

	@Override
	public Fields outputFields() {
		return new Fields("word", "value");
	}

	@Override
	public void init(){
		_rand = new Random();
	}

	@Override
	public String getStreamName() {
		return "randomSentenceStream";
	}

}
