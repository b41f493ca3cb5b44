/*
 * Platform-neutral spell-check contract: word checks, suggestions, dictionary edits, locale
 * selection and availability, ending with dispose.
 */
package net.calrora.client.utils.spellcheck;

import java.util.List;

public interface NativeSpellChecker
{
  boolean isCorrect(String word);
  List<String> getSuggestions(String word);
  void addToUserDictionary(String word);
  void ignoreWord(String word);
  boolean isAvailable();
  String getCurrentLocale();
  void setCurrentLocale(String locale);
  void dispose();
}
