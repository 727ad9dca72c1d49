/*
 * Serializable single-method callback; DropboxDownload invokes it after a successful download.
 */
package com.jaldenix.quickmemo;

import java.io.Serializable;

public interface Callback extends Serializable {
	void callback();
}
