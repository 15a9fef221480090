/*
 * Stores a path string, checks whether it names an existing directory, and lists that directory's
 * entries as paths made by joining the stored name, a slash and each child name.
 */
package com.gartero.dUtil.utils;

import java.io.File;
import java.util.ArrayList;

public class Directory 
{
	private String m_DirName;

	public Directory( String dirname )
	{
    	m_DirName = dirname;
    }

    public boolean isValid()
    {
        File f = new File( m_DirName );
        if( !f.exists() ) return false;
        return f.isDirectory();
    }

    /**
     * Returns an empty list when the path is not a directory, and null if listing throws. For
     * example, 'logs' with children a.txt and b gives 'logs/a.txt' and 'logs/b'.
     */
    public ArrayList<String> dir_list()
    {
    	try{
	        ArrayList<String> list = new ArrayList<String>();
	         
	        if( isValid() ) {
	            File dir = new File( m_DirName );
	            String [ ] children = dir.list();    
	            int count = children.length;
	            if( count > 0 ) {
	                int i; 
	                for( i = 0; i < count; i++ ) 
	                {
	                    String nextstr = m_DirName + "/" + children[ i ];
	                    list.add( nextstr );
	                }
	            }
	        }       
	        return list;
	    }
	    catch(Exception ex){
	    	return null;
	    }
    }

}
