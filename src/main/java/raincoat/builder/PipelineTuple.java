/*
 * Implements Storm's Tuple over a Fields list and a Values list given at construction, plus the id
 * of the component that produced them. Every getter reads values by position: the typed ones cast
 * the value, and the by-field ones first find the position through fieldIndex. The source stream
 * is always "__pipeline", while the global stream id, source task and message id throw
 * IllegalStateException.
 */
package raincoat.builder;

import backtype.storm.generated.GlobalStreamId;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.MessageId;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import java.util.List;

public class PipelineTuple implements Tuple {

	/**
	 * Fields and values are matched by position, and the constructor does not check that the two
	 * lists have the same length.
	 */
	private Fields fields;
	private Values values;
	private String sourceComponentId;
	
	public PipelineTuple(String sourceComponentId, Fields fields, Values values) {
		this.fields = fields;
		this.values = values;
		this.sourceComponentId = sourceComponentId;
	}
	
	
	/**
	 * Counts field names, not values, so a shorter values list still reports the full size.
	 */
	public int size() {
		return fields.size();
	}

	public int fieldIndex(String field) {
		return getFields().fieldIndex(field);
	}

	@Override
	public boolean contains(String field) {
		return getFields().contains(field);
	}

	@Override
	public Object getValue(int i) {
		return getValues().get(i);
	}

	@Override
	public String getString(int i) {
		// Casts without checking, so asking for a String where an Integer is stored throws
		// ClassCastException.
		return (String) getValues().get(i);
	}

	public Integer getInteger(int i) {
		return (Integer) getValues().get(i);
	}

	public Long getLong(int i) {
		return (Long) getValues().get(i);
	}

	public Boolean getBoolean(int i) {
		return (Boolean) getValues().get(i);
	}

	public Short getShort(int i) {
		return (Short) getValues().get(i);
	}

	public Byte getByte(int i) {
		return (Byte) getValues().get(i);
	}

	public Double getDouble(int i) {
		return (Double) getValues().get(i);
	}

	public Float getFloat(int i) {
		return (Float) getValues().get(i);
	}

	public byte[] getBinary(int i) {
		return (byte[]) getValues().get(i);
	}

	@Override
	public Object getValueByField(String field) {
		// With fields (seq, integer) and values (1, 7), getValueByField("integer") resolves index
		// 1 and returns 7.
		return getValues().get(fieldIndex(field));
	}

	public String getStringByField(String field) {
		return (String) getValueByField(field);
	}

	@Override
	public Integer getIntegerByField(String field) {
		return (Integer) getValueByField(field);
	}

	public Long getLongByField(String field) {
		return (Long) getValueByField(field);
	}

	public Boolean getBooleanByField(String field) {
		return (Boolean) getValueByField(field);
	}

	public Short getShortByField(String field) {
		return (Short) getValueByField(field);
	}

	public Byte getByteByField(String field) {
		return (Byte) getValueByField(field);
	}

	public Double getDoubleByField(String field) {
		return (Double) getValueByField(field);
	}

	public Float getFloatByField(String field) {
		return (Float) getValueByField(field);
	}

	public byte[] getBinaryByField(String field) {
		return (byte[]) getValueByField(field);
	}

	@Override
	public List<Object> getValues() {
		return values;
	}

	@Override
	public Fields getFields() {
		return fields;
	}

	/**
	 * Returns the values for the selector's fields, in the selector's order.
	 */
	public List<Object> select(Fields selector) {
		return getFields().select(selector, values);
	}

	/**
	 * These three Storm accessors always throw, so callers must not rely on them.
	 */
	public GlobalStreamId getSourceGlobalStreamid() {
		throw new IllegalStateException("Method not implemented in PipelineTuple");
	}

	@Override
	public String getSourceComponent() {
		return sourceComponentId;
	}

	public int getSourceTask() {
		throw new IllegalStateException("Method not implemented in PipelineTuple");
	}

	@Override
	public String getSourceStreamId() {
		// Since METs are piped in the same worker as the BEST further bolts, the
		// best dummy stream for this pipelined tuple is '__pipeline'
		return "__pipeline";
	}

	public MessageId getMessageId() {
		throw new IllegalStateException("Method not implemented in PipelineTuple");
	}

}
