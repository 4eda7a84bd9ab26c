package com.zalviren.cover.wrappers.javax.swing.plaf.basic;

import java.io.File;

/**
 * A wrapper class for `BasicDirectoryModel`
 */


public class BasicDirectoryModel {

    public static boolean renameFile(javax.swing.plaf.basic.BasicDirectoryModel instance, File oldFile, File newFile) {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("javax.swing.plaf.basic.BasicDirectoryModel.renameFile:(Ljava/io/File;Ljava/io/File;)Z", instance, new Object[]{oldFile,newFile});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("javax.swing.plaf.basic.BasicDirectoryModel.renameFile:(Ljava/io/File;Ljava/io/File;)Z", instance, new Object[]{oldFile,newFile});
        // Reached only if both checks return normally.
        return instance.renameFile(oldFile, newFile);
    }
}
