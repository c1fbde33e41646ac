/*
 * Describes one playlist track and carries it between components as a Parcelable. Identity for
 * player and list comparisons rests on isSame, which compares the uri and the title only.
 * Playability depends on having a uri and not being a podcast feed.
 */
package com.lorririx.goodapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri of an asset track is relative to the playlist folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the _track_types arrays ("asset", "remote", "live", "podcast"). A podcast
	 * is a feed that expansion turns into remote tracks.
	 */
	public enum Source {
		ASSET,
		REMOTE,
		LIVE,
		PODCAST;

		public boolean isLive() {
			return this == LIVE;
		}

		static Source fromType(String type) {
			// Whitespace and case are ignored, so " podcast " gives PODCAST. Locale.US keeps
			// upper-casing independent of the device language. An unknown type throws
			// IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Every call to empty() returns this one shared object.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.REMOTE);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean hasUri() {
		// A null uri and an empty uri both count as absent.
		return uri != null && uri.length() > 0;
	}

	/**
	 * A feed is not played itself; its episodes are.
	 */
	public boolean isPlayable() {
		return hasUri() && source != Source.PODCAST;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * The same track: same uri and title. An item without uri is the same only as itself.
	 */
	public boolean isSame(AudioItem other) {
		// Example: two items with uri "a.mp3" and null titles are the same, because
		// TextUtils.equals treats two nulls as equal. Artist, description and source are not
		// compared.
		return other == this || (other != null && hasUri() && uri.equals(other.uri) && TextUtils.equals(title, other.title));
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Two nulls are the same item; a null and a non-null item never are.
		return a == b || (a != null && a.isSame(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// source must be non-null here. createFromParcel rebuilds it with valueOf.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The strings are read in exactly the order writeToParcel writes them. The first three
			// constructor arguments are evaluated left to right, matching uri, title and
			// description.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
