/*
 * Lets a type render itself as a JSON string.
 */
package com.milelio.ebook.util;

public interface JSONString {
   public String toJSONString();
}
