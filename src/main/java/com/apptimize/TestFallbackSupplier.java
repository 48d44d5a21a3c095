/*
 * Produces the result of running a named test, choosing one of several paths while holding
 * Apptimize.lock. A VERBOSE log call that returns true, a forced-variant mode without an entry for
 * the name, or a missing test manager each lead to ApptimizeManager.invokeTestMethod with null in
 * place of variant data. A forced entry runs through runTestMethod with that variant. Otherwise
 * the call is recorded and the test manager runs the test. The messages it logs come from a
 * three-entry table built when the class loads.
 */
package com.apptimize;

final class TestFallbackSupplier implements ResultSupplier<RuntimeException> {
   private static final String[] strings;
   final ApptimizeTest test;
   final String testName;
   final ApptimizeOptions options;

   TestFallbackSupplier(ApptimizeTest test, String testName, ApptimizeOptions options) {
      super();
      this.test = test;
      this.testName = testName;
      this.options = options;
   }

   @Override
   public RuntimeException get() {
      // Every shared Apptimize field below is read inside this block, so the choice and the call
      // happen as one step for any other code locking on the same object.
      synchronized(Apptimize.lock) {
         // Checked first, so when a state exists and its VERBOSE log call returns true, forced
         // variants and the test manager are bypassed.
         if(Apptimize.state != null && Apptimize.state.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[0])) {
            return ApptimizeManager.invokeTestMethod(this.test, null, this.testName, null);
         }

         // Forced variants take precedence over the test manager; a name with no forced entry is
         // logged and then run through the plain invocation.
         if(Apptimize.usingForcedVariants) {
            if(Apptimize.forcedVariants.get(this.testName) == null) {
               Logger.logMessage(Apptimize.logTag, strings[2] + this.testName);
               return ApptimizeManager.invokeTestMethod(this.test, null, this.testName, null);
            }

            return Apptimize.testManager.runTestMethod(this.test, this.testName, Apptimize.forcedVariants.get(this.testName));
         }

         // Reached only without forced variants. A null manager is logged as a failure, but the
         // test still runs, so each path returns a result.
         if(Apptimize.testManager == null) {
            Logger.logFailure(Apptimize.logTag, strings[1]);
            return ApptimizeManager.invokeTestMethod(this.test, null, this.testName, null);
         }

         // Only this normal path records the call with CallSource.RUN_TEST before the manager runs
         // the test.
         Apptimize.noteCall(this.options, CallSource.RUN_TEST);
         return Apptimize.testManager.runTest(this.testName, this.test);
      }
   }

   // Decodes the obfuscated string table.
   static {
      // Fills the three-entry message table at class load. Each encoded string's chars are XORed
      // with keys cycling by position modulo 5, then interned and stored in order.
      String[] decoded = new String[3];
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
                     key = 45;
                     break;
                  case 1:
                     key = 61;
                     break;
                  case 2:
                     key = 61;
                     break;
                  case 3:
                     key = 114;
                     break;
                  default:
                     key = 103;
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
               // State -1 fills slot 0, state 0 fills slot 1, and state 1 fills slot 2 and
               // publishes the array to strings.
               switch(state) {
               case 0:
                  target[index] = value;
                  target = decoded;
                  index = 2;
                  encoded = "";
                  nextState = 1;
                  continue decode;
               case 1:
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
