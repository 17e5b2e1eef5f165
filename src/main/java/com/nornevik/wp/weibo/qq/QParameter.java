package com.nornevik.wp.weibo.qq;

import java.io.Serializable;

/**
 * An immutable-by-convention name/value pair, with equality, hashing and ordering all based on
 * both fields.
 */
public class QParameter implements Serializable, Comparable
{
	private static final long serialVersionUID = 5164951358145483848L;
	
	String mName;
    String mValue;

    /**
     * Constructs a paramer
     * 
     * @param name name
     * @param value value
     */
    public QParameter(String name, String value)
    {
        mName = name;
        mValue = value;
    }

    @Override
    public boolean equals(Object o)
    {  
    	if (o == null)
        {
            return false;
        }

        if (this == o)
        {
            return true;
        }

        if (o instanceof QParameter)
        {
        	QParameter p = (QParameter) o;
            // A null name or value on either side throws NullPointerException here, in hashCode
            // and in compareTo.
            return mName.equals(p.mName) && mValue.equals(p.mValue);
        } 
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return mName.hashCode() * 31 + mValue.hashCode();
    }

	@Override
	public int compareTo(Object another) { 
		// Orders by name and then by value, as plain strings. For example, ("a","2") sorts after
		// ("a","10") because '2' > '1'. A non-QParameter argument throws ClassCastException.
		QParameter p = (QParameter) another;
		int cmp = mName.compareTo(p.mName);
        if (cmp == 0)
        {
            cmp = mValue.compareTo(p.mValue);
        }
        return cmp;
	}

}
