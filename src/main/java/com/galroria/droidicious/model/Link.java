package com.galroria.droidicious.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Delicious Link class
 * 
 */
public class Link 
{
	private String hash;
	private String meta;
	private String description;
	private String extended;
	private String href;
	/**
	 * Seconds since the epoch, not milliseconds; stays 0 when the time string cannot be parsed.
	 */
	private long timestamp;
	/**
	 * Tags are unique and unordered; getTagList sorts them for display.
	 */
	private Set<String> tags = new HashSet<String>();
	private String shared;
	private String automatic;

	/**
	 * Leaves every other field null and timestamp 0.
	 */
	public Link(String hash, String meta)
	{
		this.hash = hash;
		this.meta = meta;
	}

	public Link(String hash, String description, String href, String meta, String tags, String extended, long timestamp, String shared, String automatic)
	{
		this.hash = hash;
		this.description = description;
		this.href = href;
		this.meta = meta;
		this.extended = extended;
		this.timestamp = timestamp;
		this.shared = shared;
		this.automatic = automatic;
		addTags(tags);
	}
	
	/**
	 * Expects time as yyyy-MM-ddTHH:mm:ssZ; the Z is matched as a literal and the value is read
	 * in UTC, the API's zone.
	 */
	public Link(String hash, String description, String href, String meta, String tags, String extended, String time, String shared, String automatic) 
	{
		this(hash, description, href, meta, tags, extended, 0, shared, automatic);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		try 
		{
			// stored in seconds
			timestamp = sdf.parse(time).getTime()/1000;
		} 
		catch (ParseException e) 
		{
			// On a parse failure only a log entry is written and timestamp keeps the 0 passed
			// above.
			Log.e("Droidicious","",e);
		}
	}


	/**
	 * Splits on commas, trims each entry and drops blank ones, so " a, ,b," adds "a" and "b".
	 */
	private void addTags(String tags) 
	{
		String[] list = tags.split(",");
		for(int i=0;i<list.length;i++)
		{
			if(!list[i].trim().equals(""))
				this.tags.add(list[i].trim());
		}
	}

	public boolean isPrivate() 
	{
		return shared.equals("no");
	}

	public boolean isShared() 
	{
		return shared.equals("yes");
	}

	/**
	 * Gets shared status
	 * @return
	 */
	public String getShared() 
	{
		return shared;
	}

	/**
	 * Gets the hash (identify a link on the database)
	 * @return
	 */
	public String getHash()
	{
		return hash;
	}

	/**
	 * Sets the hash (identify a link on the database)
	 * @param hash
	 */
	public void setHash(String hash) 
	{
		this.hash = hash;
	}

	/**
	 * Gets the meta
	 * @return
	 */
	public String getMeta() 
	{
		return meta;
	}

	/**
	 * Sets the meta
	 * @param meta
	 */
	public void setMeta(String meta) 
	{
		this.meta = meta;
	}

	/**
	 * Gets the link url
	 * @return
	 */
	public String getHref() 
	{
		return href;
	}

	/**
	 * Sets the link url
	 * @param href
	 */
	public void setHref(String href) 
	{
		this.href = href;
	}

	/**
	 * Gets the link description
	 * @return
	 */
	public String getDescription() 
	{
		return description;
	}

	/**
	 * Sets the link description
	 * @param description
	 */
	public void setDescription(String description) 
	{
		this.description = description;
	}

	/**
	 * Gets the timestamp
	 * @return
	 */
	public long getTimestamp() 
	{
		return timestamp;
	}

	/**
	 * Sets the timestamp
	 * @param timestamp
	 */
	public void setTimestamp(long timestamp) 
	{
		this.timestamp = timestamp;
	}
	
	/**
	 * Gets the set of tags
	 * @return
	 */
	public Set<String> getTags()
	{
		return tags;
	}
	
	/**
	 * Add a list of tags to a link
	 * @param setTags
	 */
	public void addTags(Collection<String> setTags)
	{
		this.tags.addAll(setTags);
	}

	/**
	 * Gets a list of tags, sorted in alphabetical order and separated by char separator
	 * @param separator
	 * @return
	 */
	public String getTagList(char separator)
	{
		// Tags {"b","a"} with ',' give "a, b": a space follows each separator unless the text
		// already ends in one, so ' ' gives "a b"; no tags give "".
		Set<String> set = getTags();
		String[] array = set.toArray(new String[0]);
		Arrays.sort(array);

		String str = "";
		for(String tag : array)
		{
			if(!str.equals(""))
				str+=separator;
			if(!str.equals("") && !str.endsWith(" "))
				str+=" ";
			str+=tag;
		}
		str = str.trim();
		return str;
	}

	/**
	 * Checks is two different links are equal, comparing the hash
	 */
	@Override
	public boolean equals (Object obj)
	{
		// When the other link has no hash, the two are compared by href instead.
		if(obj instanceof Link )
		{
			Link l = (Link)obj;
			if(l.getHash() == null)
			{
				return l.getHref().equals(getHref());
			}
			else
			{
				return l.getHash().equals(getHash());
			}
		}
		else
		{
			return super.equals(obj);
		}
	}

	/**
	 * Gets the extended description
	 * @return
	 */
	public String getExtended()
	{
		return extended;
	}

	/**
	 * Sets the extended description
	 * @param extended
	 */
	public void setExtended(String extended)
	{
		this.extended = extended;
	}

	/**
	 * Remove tags from a set of tags that belong to this link
	 * @param tags
	 */
	public void removeTags(String[] tags)
	{
		// Tags not on this link are ignored.
		for(String tag:tags)
			this.tags.remove(tag);
	}

	/**
	 * Rename a tag from the original name to the new name, 
	 * @param originalName
	 * @param newName
	 */
	public void renameTag(String originalName ,String newName)
	{
		// Nothing changes if the old tag is absent; if newName is already present the set still
		// holds one copy.
		if(tags.contains(originalName))
		{
			tags.remove(originalName);
			tags.add(newName);
		}
	}

	/**
	 * Checks if link is marked as added automatically
	 * @return
	 */
	public boolean isAutomatic()
	{
		return automatic.equals("yes");
	}
}
