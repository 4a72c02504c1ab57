package raincoat.api;

/**
 * Resource is any external part used by StreamProcessor, in our case
 * CPU, Memory, Network Bandwidth.
 */
public interface Resource {

}
