/*
 * Routes six java.awt.Desktop instance calls through static methods that take the Desktop as their
 * first parameter. Each method hands the defender Runtime a key built from class, method name and
 * JVM descriptor, plus the Desktop and the call's arguments, and then invokes the same method on
 * that Desktop. The sudden-termination and quit methods go to checkExit, edit goes to
 * checkFileCreate then checkFileWrite, and moveToTrash goes to checkFileDelete. Each check is a
 * plain statement ahead of the delegated call, so an exception thrown by a check reaches the
 * caller before the Desktop is touched.
 */
package com.zalviren.cover.wrappers.java.awt;

/**
 * Wrapper for Desktop.
 *
 * <br>This wrapper wraps the following methods:
 * <li><pre>
 * public void disableSuddenTermination()
 * public void edit(final File file)
 * public void enableSuddenTermination()
 * public boolean moveToTrash(final File file)
 * public void setQuitHandler(final QuitHandler handler)
 * public void setQuitStrategy(final QuitStrategy strategy)
 * </pre></li>
 *
 */
public class Desktop {
    /**
     * {@see java.awt.Desktop#disableSuddenTermination()}.
     * <br/><code>(Ljava/awt/Desktop;)V</code>
     */
    public static void disableSuddenTermination(java.awt.Desktop _self) {
        // No arguments, so the array is empty; the check still gets the key and the Desktop
        // receiver.
        com.zalviren.cover.agent.defender.Runtime.checkExit("java.awt.Desktop.disableSuddenTermination:()V", _self, new Object[] {
        });
        _self.disableSuddenTermination();
    }

    /**
     * {@see java.awt.Desktop#edit(java.io.File)}.
     * <br/><code>(Ljava/awt/Desktop;Ljava/io/File;)V</code>
     */
    public static void edit(java.awt.Desktop _self, java.io.File file) throws java.io.IOException {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.awt.Desktop.edit:(Ljava/io/File;)V", _self, new Object[] {
            file,
        });
        // Runs only after checkFileCreate returns normally; both checks get the same key and the
        // same one-element array holding the file.
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.awt.Desktop.edit:(Ljava/io/File;)V", _self, new Object[] {
            file,
        });
        _self.edit(file);
    }

    /**
     * {@see java.awt.Desktop#enableSuddenTermination()}.
     * <br/><code>(Ljava/awt/Desktop;)V</code>
     */
    public static void enableSuddenTermination(java.awt.Desktop _self) {
        com.zalviren.cover.agent.defender.Runtime.checkExit("java.awt.Desktop.enableSuddenTermination:()V", _self, new Object[] {
        });
        _self.enableSuddenTermination();
    }

    /**
     * {@see java.awt.Desktop#moveToTrash(java.io.File)}.
     * <br/><code>(Ljava/awt/Desktop;Ljava/io/File;)Z</code>
     */
    public static boolean moveToTrash(java.awt.Desktop _self, java.io.File file) {
        // Moving to the trash is checked as a file delete, with the file as the only argument; the
        // boolean from Desktop.moveToTrash is returned unchanged.
        com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.awt.Desktop.moveToTrash:(Ljava/io/File;)Z", _self, new Object[] {
            file,
        });
        return _self.moveToTrash(file);
    }

    /**
     * {@see java.awt.Desktop#setQuitHandler(java.awt.desktop.QuitHandler)}.
     * <br/><code>(Ljava/awt/Desktop;Ljava/awt/desktop/QuitHandler;)V</code>
     */
    public static void setQuitHandler(java.awt.Desktop _self, java.awt.desktop.QuitHandler handler) {
        // The handler goes into the array as given, so the check sees it, null or not, before it
        // is installed on the Desktop.
        com.zalviren.cover.agent.defender.Runtime.checkExit("java.awt.Desktop.setQuitHandler:(Ljava/awt/desktop/QuitHandler;)V", _self, new Object[] {
            handler,
        });
        _self.setQuitHandler(handler);
    }

    /**
     * {@see java.awt.Desktop#setQuitStrategy(java.awt.desktop.QuitStrategy)}.
     * <br/><code>(Ljava/awt/Desktop;Ljava/awt/desktop/QuitStrategy;)V</code>
     */
    public static void setQuitStrategy(java.awt.Desktop _self, java.awt.desktop.QuitStrategy strategy) {
        com.zalviren.cover.agent.defender.Runtime.checkExit("java.awt.Desktop.setQuitStrategy:(Ljava/awt/desktop/QuitStrategy;)V", _self, new Object[] {
            strategy,
        });
        _self.setQuitStrategy(strategy);
    }
}
