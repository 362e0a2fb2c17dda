/*
 * Immutable course and lesson id pair naming the lesson to pause; both are fixed at construction.
 */
package com.alletix.download.bean;

public class PausedownloadEvent {
	private String courseId;
	private String lessonId;

	public PausedownloadEvent(String courseId, String lessonId) {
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
