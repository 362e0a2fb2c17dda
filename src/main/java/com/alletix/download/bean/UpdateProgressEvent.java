/*
 * Immutable progress report for one lesson: a float progress, the name of the last file handled,
 * and the course and lesson ids. All are fixed in the constructor.
 */
package com.alletix.download.bean;

public class UpdateProgressEvent {
	private float progress;
	private String lastFileName;
	private String courseId;
	private String lessonId;

	public UpdateProgressEvent(float progress, String lastFileName, String courseId, String lessonId) {
		this.progress = progress;
		this.lastFileName = lastFileName;
		this.courseId = courseId;
		this.lessonId = lessonId;
	}

	public float getProgress() {
		return progress;
	}

	public String getLastFileName() {
		return lastFileName;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getLessonId() {
		return lessonId;
	}
}
