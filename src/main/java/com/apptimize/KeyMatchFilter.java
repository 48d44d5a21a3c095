/*
 * Tree filter that accepts every level and scope. It matches a ValueStore only when the store
 * holds a value under the configured key, and leaves the rest of the decision to the inherited
 * TreeFilter match. While that inherited match runs, the found value sits in matchedValue,
 * readable through getMatchedValue, and is restored afterwards.
 */
package com.apptimize;

class KeyMatchFilter
  extends TreeFilter
{
  private final String key;
  private Integer matchedValue = null;
  private static final String LOG_MESSAGE = decode("");
  
  // Strings are kept XOR-encoded in the class file and decoded once at class load.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 6;
        break;
      case 1: 
        key = 90;
        break;
      case 2: 
        key = 8;
        break;
      case 3: 
        key = 109;
        break;
      default: 
        key = 83;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    return new String(chars).intern();
  }
  
  public KeyMatchFilter(String key, Visitor visitor)
  {
    super(visitor);
    this.key = key;
  }
  
  @Override
  public boolean acceptsLevel(LevelNode level)
  {
    return true;
  }
  
  @Override
  public boolean acceptsScope(ScopeNode scope)
  {
    return true;
  }
  
  @Override
  public boolean matches(ValueStore store)
  {
    Integer previousValue = this.matchedValue;
    try
    {
      this.matchedValue = store.getValue(this.key);
      if (this.matchedValue == null)
      {
        // A missing key is logged and rejects the store without calling the inherited match.
        Log.error(LogTags.FILTER, LOG_MESSAGE);
        return false;
      }
      return super.matches(store);
    }
    finally
    {
      // Restored even when an exception is thrown, so a nested match on the same filter leaves the
      // outer match's value intact.
      this.matchedValue = previousValue;
    }
  }
  
  static Integer getMatchedValue(KeyMatchFilter filter)
  {
    return filter.matchedValue;
  }
}
