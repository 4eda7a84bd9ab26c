/*
 * Routes setDefaultCloseOperation through Runtime.checkExit, passing the method descriptor, target
 * frame and operation code, before applying the operation to the frame.
 */
package com.zalviren.cover.wrappers.javax.swing;

/**
 * A wrapper class for `JFrame`
 */


public class JFrame {

    public static void setDefaultCloseOperation(javax.swing.JFrame instance, int operation) {
        com.zalviren.cover.agent.defender.Runtime.checkExit("javax.swing.JFrame.setDefaultCloseOperation:(I)V", instance, new Object[]{operation});
        instance.setDefaultCloseOperation(operation);
    }
}
