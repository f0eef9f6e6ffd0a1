package com.callera.lagupophitsoff;

/**
 * The audio cache as the screens hold it.
 */
public interface AudioCacheContract {
}
