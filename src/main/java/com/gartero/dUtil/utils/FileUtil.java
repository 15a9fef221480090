/*
 * Thin wrappers over java.io.File that test whether a path exists and create a single directory
 * level.
 */
package com.gartero.dUtil.utils;

import java.io.File;

public class FileUtil
{
  public FileUtil()
  {

  }
  public boolean fileExists(String fName)
  {
	  File f = new File(fName);

      // Check is for if the file exist in the file system
      boolean exists = f.exists();
      if (exists == true)
          return true;
      else
    	  return false;
  }
  
  /**
   * Returns true whenever the path did not exist, even if mkdir fails. Returns false only when
   * something, file or directory, already exists there.
   */
  public boolean makeDirectory(String dName)
  {
	  boolean returnValue = false;
	  File dirName = new File(dName);

      if (dirName.exists())
    	  returnValue = false;
      else
      {
    	  dirName.mkdir();          
    	  returnValue = true;
      }

      return returnValue;
  }
}
