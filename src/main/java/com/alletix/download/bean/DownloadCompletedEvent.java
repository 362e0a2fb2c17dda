/*
 * Immutable course and lesson id pair for a finished download; both are fixed at construction.
 */
package com.alletix.download.bean;

public class DownloadCompletedEvent {
	private String courseId;
	private String lessonId;

	public DownloadCompletedEvent(String courseId, String lessonId) {
		this.courseId = courseId;
		this.lessonId = lessonId;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getLessonId() {
		return lessonId;
	}
}
