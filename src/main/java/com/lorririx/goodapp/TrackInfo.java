/*
 * Plain holder of three tag strings, which readTags fills one by one.
 */
package com.lorririx.goodapp;

/**
 * The tags of an audio file, as AssetTrackTask and RemoteInfoTask read them. A tag that the file
 * lacks is null.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
