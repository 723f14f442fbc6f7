/*
 * Holds a tag's name and link count, set at construction and read by the tags list.
 */
package com.galroria.droidicious.model;

/**
 * Delicious Tag class: a tag name and the number of links that carry it.
 */
public class Tag
{
	private String name;
	private int count;

	public Tag(String name)
	{
		this(name, 0);
	}

	public Tag(String name, int count)
	{
		this.name = name;
		this.count = count;
	}

	public String getName()
	{
		return name;
	}

	public int getCount()
	{
		return count;
	}
}
