/*
 * Mirrors one row of the cache table without its _id. It is Serializable, so it can travel in an
 * Intent extra. lastTsName is the only column the constructor does not take, so readers such as
 * query set it afterwards. definition holds DbString.CACHE_NULL until a definition is chosen.
 */
package com.alletix.download.bean;

import java.io.Serializable;

/**
 * 缓存课时（数据库中的一行）
 */
public class CacheDbBean implements Serializable {
	private String courseId;
	private String lessonId;
	private String basePath;
	private String vid;
	private String m3u8Path;
	private String lastTsName;
	private String posterUrl;
	private String title;
	private int definition;
	private String memory;
	private int state;
	private String userId;

	/**
	 * Argument order differs from the column order: posterUrl and title come before definition,
	 * and userId comes last.
	 */
	public CacheDbBean(String courseId, String lessonId, String basePath, String vid, String m3u8Path,
			String posterUrl, String title, int definition, String memory, int state, String userId) {
		this.courseId = courseId;
		this.lessonId = lessonId;
		this.basePath = basePath;
		this.vid = vid;
		this.m3u8Path = m3u8Path;
		this.posterUrl = posterUrl;
		this.title = title;
		this.definition = definition;
		this.memory = memory;
		this.state = state;
		this.userId = userId;
	}

	public String getCourseId() { return courseId; }
	public String getLessonId() { return lessonId; }
	public String getBasePath() { return basePath; }
	public String getVid() { return vid; }
	public void setVid(String vid) { this.vid = vid; }
	public String getM3u8Path() { return m3u8Path; }
	public String getLastTsName() { return lastTsName; }
	public void setLastTsName(String lastTsName) { this.lastTsName = lastTsName; }
	public String getPosterUrl() { return posterUrl; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getDefinition() { return definition; }
	public String getMemory() { return memory; }
	public int getState() { return state; }
	public String getUserId() { return userId; }

	@Override
	public String toString() {
		// Prints only the ids, title and state, for logging.
		return "CacheDbBean{courseId=" + courseId + ", lessonId=" + lessonId + ", title=" + title + ", state=" + state + "}";
	}
}
