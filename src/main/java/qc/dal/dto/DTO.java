/*
 * Marker interface for the data transfer objects; it extends Serializable and declares no methods.
 */
package qc.dal.dto;

import java.io.Serializable;

public interface DTO extends Serializable {

}
