/*
 * Runs under the shared lock and stores a user id, either as a user-scoped attribute on the test
 * manager, in the pending settings, or in both. Nothing is stored when a state exists and its
 * verbose log call returns true.
 */
package com.apptimize;

/**
 * Task which stores the given user id.
 */
final class UserIdSetter implements Runnable
{
    final String userId;

    private final static String payloadKey;


    @Override
	public void run()
    {
        synchronized (Apptimize.lock)
        {
            // With a null state the id is always stored; otherwise the log call's result decides.
            if (Apptimize.state == null || !Apptimize.state.log(
                    ApptimizeOptions.LogLevel.VERBOSE,
                    Apptimize.logTag, payloadKey))
            {
                if (Apptimize.testManager != null)
                {
                    Apptimize.testManager.setScopedAttribute(AttributeScope.USER, SettingKeys.ID, userId);
                    // With a test manager and initState 0, the id goes only to the attribute; any
                    // other initState also queues it in pendingSettings.
                    if (Apptimize.initState == 0)
                    {
                        return;
                    }
                }
                // Reached directly when there is no test manager, so the id waits in
                // pendingSettings.
                Apptimize.pendingSettings.put(SettingKeys.ID, userId);
            }
        }
    }

    UserIdSetter(String userId)
    {
        this.userId = userId;
    }

    static
    {
        // Decoded once at class load and used as the verbose log message.
        payloadKey = decode("");
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // The key repeats every five characters; for example, position 6 gives 6 % 5 = 1 and so
        // key 45.
        for (int position = 0; position < chars.length; position++)
        {
            int key;
            switch (position % 5)
            {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }
}
