/*
 * Serializable callback that is handed whatever object changed.
 */
package com.lanmero.yhzx.observer;

import java.io.Serializable;

public interface Observer extends Serializable {

	void notifyChanged(Object object);
}
