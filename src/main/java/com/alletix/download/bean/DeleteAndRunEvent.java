/*
 * Immutable pair of course id and lesson id naming one lesson; both are fixed in the constructor.
 */
package com.alletix.download.bean;

public class DeleteAndRunEvent {
	private String courseId;
	private String lessonId;

	public DeleteAndRunEvent(String courseId, String lessonId) {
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
