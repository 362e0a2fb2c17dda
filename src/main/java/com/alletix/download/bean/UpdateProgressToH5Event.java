/*
 * Immutable progress report for one lesson without a file name: the float progress plus the course
 * and lesson ids, set once in the constructor.
 */
package com.alletix.download.bean;

public class UpdateProgressToH5Event {
	private float progress;
	private String courseId;
	private String lessonId;

	public UpdateProgressToH5Event(float progress, String courseId, String lessonId) {
		this.progress = progress;
		this.courseId = courseId;
		this.lessonId = lessonId;
	}

	public float getProgress() {
		return progress;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getLessonId() {
		return lessonId;
	}
}
