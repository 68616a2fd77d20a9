package tcdc.da4.beans;

import java.io.Serializable;

/**
 * A flag polled by long running operations, such as a stream copy, to know when to stop.
 */
public interface Flag extends Serializable {

    /**
     * @return true once the operation polling this flag should stop
     */
    boolean isSet();
}
