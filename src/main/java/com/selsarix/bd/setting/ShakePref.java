/*
 * Declares an empty public class with no members.
 */
package com.selsarix.bd.setting;

public class ShakePref{
}
