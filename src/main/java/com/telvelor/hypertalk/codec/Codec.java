/*
 * Empty marker interface for codecs that declares no methods at all.
 */
package com.telvelor.hypertalk.codec;

public interface Codec {
	
}
