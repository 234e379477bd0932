/*
 * Callback that receives the page number a seek moves to.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

public interface PageSeekListener {
  void onPageSeek(int pageNumber);
}
