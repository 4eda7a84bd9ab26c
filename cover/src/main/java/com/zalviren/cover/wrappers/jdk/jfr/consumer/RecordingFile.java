package com.zalviren.cover.wrappers.jdk.jfr.consumer;

import java.io.IOException;

public class RecordingFile {
	
	public static jdk.jfr.consumer.RecordingFile constructor(java.nio.file.Path path) throws IOException {
		// No instance exists yet, so the receiver passed is null, and the path itself is not
		// handed to either check.
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("jdk.jfr.consumer.RecordingFile.<init>:(Ljava/nio/file/Path;)V", (jdk.jfr.consumer.RecordingFile)null, new Object[]{ });
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("jdk.jfr.consumer.RecordingFile.<init>:(Ljava/nio/file/Path;)V", (jdk.jfr.consumer.RecordingFile)null, new Object[]{ });
		jdk.jfr.consumer.RecordingFile result = new jdk.jfr.consumer.RecordingFile(path);
		return result;
	}
	
	public static java.util.List readAllEvents(java.nio.file.Path path) throws IOException {
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("jdk.jfr.consumer.RecordingFile.readAllEvents:(Ljava/nio/file/Path;)Ljava/util/List;", (jdk.jfr.consumer.RecordingFile)null, new Object[]{ });
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("jdk.jfr.consumer.RecordingFile.readAllEvents:(Ljava/nio/file/Path;)Ljava/util/List;", (jdk.jfr.consumer.RecordingFile)null, new Object[]{ });
		// Reached only if neither check threw; an IOException from the JDK read propagates to the
		// caller.
		java.util.List result = jdk.jfr.consumer.RecordingFile.readAllEvents(path);
		return result;
	}

	/**
	 * The instance method becomes static with the receiver as self, which both checks receive
	 * before the delegated call.
	 */
	public static java.util.List readEventTypes(jdk.jfr.consumer.RecordingFile self) throws IOException {
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("jdk.jfr.consumer.RecordingFile.readEventTypes:()Ljava/util/List;", self, new Object[]{ });
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("jdk.jfr.consumer.RecordingFile.readEventTypes:()Ljava/util/List;", self, new Object[]{ });
		java.util.List result = self.readEventTypes();
		return result;
	}
}
