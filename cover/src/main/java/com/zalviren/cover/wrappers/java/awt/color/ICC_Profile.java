package com.zalviren.cover.wrappers.java.awt.color;

/**
 * Wrapper for ICC_Profile.
 *
 * <br>This wrapper wraps the following methods:
 * <li><pre>
 * public void write(final String fileName)
 * </pre></li>
 *
 */
public class ICC_Profile {
    /**
     * {@see java.awt.color.ICC_Profile#write(java.lang.String)}.
     * <br/><code>(Ljava/awt/color/ICC_Profile;Ljava/lang/String;)V</code>
     */
    public static void write(java.awt.color.ICC_Profile _self, String fileName) throws java.io.IOException {
        // Writing a profile by name is checked as create and then write, both before anything is
        // written. The name is listed as given.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.awt.color.ICC_Profile.write:(Ljava/lang/String;)V", _self, new Object[] {
            fileName,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.awt.color.ICC_Profile.write:(Ljava/lang/String;)V", _self, new Object[] {
            fileName,
        });
        _self.write(fileName);
    }
}
