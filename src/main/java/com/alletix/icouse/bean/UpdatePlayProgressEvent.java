/*
 * Immutable snapshot of playback for one lesson: course and lesson ids, position and a state, all
 * set in the constructor. The state is a String, so subscribers compare text, not DbString codes.
 */
package com.alletix.icouse.bean;

/**
 * 播放进度更新：position为毫秒
 */
public class UpdatePlayProgressEvent {
	private String currCourseId;
	private String currLessonId;
	private int position;
	private String state;

	public UpdatePlayProgressEvent(String currCourseId, String currLessonId, int position, String state) {
		this.currCourseId = currCourseId;
		this.currLessonId = currLessonId;
		this.position = position;
		this.state = state;
	}

	public String getCurrCourseId() {
		return currCourseId;
	}

	public String getCurrLessonId() {
		return currLessonId;
	}

	public int getPosition() {
		return position;
	}

	public String getState() {
		return state;
	}
}
