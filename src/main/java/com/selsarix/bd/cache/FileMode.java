/*
 * Gson fills one instance from each entry of the server version list.
 */
package com.selsarix.bd.cache;

class FileMode{
	public String version_code = null;
	public String version_file = null;
}
