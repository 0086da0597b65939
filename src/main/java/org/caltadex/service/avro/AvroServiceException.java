/*
 * Wraps either a caught exception or a plain message as an OperationException for the Avro service
 * code.
 */
package org.caltadex.service.avro;

import org.caltadex.common.OperationException;

public class AvroServiceException extends OperationException {

    public AvroServiceException(Exception ex) {
        super(ex);
    }
    
    public AvroServiceException(String message) {
        super(message);
    }
}
