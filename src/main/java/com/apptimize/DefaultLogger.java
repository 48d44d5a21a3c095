/*
 * Reporter whose report() writes one fixed log message through Logger. Both arguments come from a
 * two-entry string table that is built when the class loads, using the same position-keyed XOR
 * scheme as the other tables in this package.
 */
package com.apptimize;

public class DefaultLogger implements Reporter {
   private static final String[] strings;
   public static int counter;

   @Override
   public void report() {
      // Entry 1 goes in the tag position and entry 0 in the message position, matching how
      // Logger.logMessage is called elsewhere with the tag first.
      Logger.logMessage(strings[1], strings[0]);
   }

   // Decodes the obfuscated string table.
   static {
      // Fills the table at class load. Each pass turns an encoded string into chars, XORs each
      // char with one of five keys chosen by position modulo 5, interns the result and stores it
      // in the next slot.
      String[] decoded = new String[2];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int nextState = -1;
      decode:
      while(true) {
         int state = nextState;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         int limit = length;
         char[] buffer = chars;
         int mode;
         if(length == 1) {
            mode = 0;
         } else {
            mode = 1;
         }

         while(true) {
            if(mode == 0) {
               char[] work = buffer;
               int at = pos;

               while(true) {
                  char ch = work[at];
                  int key;
                  switch(pos % 5) {
                  case 0:
                     key = 28;
                     break;
                  case 1:
                     key = 93;
                     break;
                  case 2:
                     key = 50;
                     break;
                  case 3:
                     key = 80;
                     break;
                  default:
                     key = 124;
                  }

                  work[at] = (char)(ch ^ key);
                  ++pos;
                  if((limit = limit) != 0) {
                     break;
                  }

                  work = buffer;
                  at = limit;
               }

               mode = 1;
               continue;
            }

            if((limit = limit) <= pos) {
               String value = (new String(buffer)).intern();
               int at = limit;
               // State -1 stores into slot 0 and moves on to state 0; state 0 stores into slot 1
               // and publishes the array, ending the decode loop.
               switch(state) {
               case 0:
                  target[index] = value;
                  strings = decoded;
                  break decode;
               default:
                  target[index] = value;
                  target = decoded;
                  index = 1;
                  encoded = "";
                  nextState = 0;
                  continue decode;
               }
            }

            mode = 0;
         }
      }
   }
}
