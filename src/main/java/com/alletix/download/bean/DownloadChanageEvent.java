/*
 * Names a lesson and its base path to download. nextLesson posts it with onlyOne false when it
 * moves on to the next paused lesson.
 */
package com.alletix.download.bean;

public class DownloadChanageEvent {
	private String courseId;
	private String lessonId;
	private String basePath;
	private boolean onlyOne;

	public DownloadChanageEvent(String courseId, String lessonId, String basePath, boolean onlyOne) {
		this.courseId = courseId;
		this.lessonId = lessonId;
		this.basePath = basePath;
		this.onlyOne = onlyOne;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getLessonId() {
		return lessonId;
	}

	public String getBasePath() {
		return basePath;
	}

	public boolean isOnlyOne() {
		return onlyOne;
	}
}
