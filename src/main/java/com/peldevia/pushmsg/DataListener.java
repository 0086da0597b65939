/*
 * Empty interface with no methods, so implementing it adds no obligations.
 */
package com.peldevia.pushmsg;

public interface DataListener {

}
