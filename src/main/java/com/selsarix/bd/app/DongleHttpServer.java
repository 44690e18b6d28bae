/*
 * Declares an empty class with no fields or methods.
 */
package com.selsarix.bd.app;

public class DongleHttpServer {
}
