/*
 * Holds one station's id, display name, stream link and image address as plain mutable strings.
 * Each field stays null until its setter runs, and the tests list stations by reading getName from
 * the adapter.
 */
package com.melnovik.hindifm;

/**
 * One station of stations.json.
 */
public class FMData {

	private String id;
	private String name;
	private String link;
	private String imgUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
