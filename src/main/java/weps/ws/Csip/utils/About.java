/*
 * Finds a writable per-user base directory for the application, falling back through several
 * locations on Windows, and derives the .weps folder beneath it.
 */
package weps.ws.Csip.utils;

import java.io.File;

public class About {
  
    public static File getUserHome()
    {
        File direct;
        String[] osName = System.getProperty("os.name").split(" ");
        // The first word of os.name is compared, so "Windows 10" matches; on Windows APPDATA,
        // LOCALAPPDATA, user.home and TEMP are tried in that order, keeping the first writable one
        // or TEMP as the last resort.
        if(osName[0].equalsIgnoreCase("Windows"))
        {
            direct = new File(System.getenv("APPDATA"));
            if(!direct.canWrite()){
              direct = new File(System.getenv("LOCALAPPDATA"));
              if(!direct.canWrite()){
                direct = new File(System.getProperty("user.home")); //Could make a preference dialog
                if(!direct.canWrite()){
                    direct = new File(System.getenv("TEMP"));
                }
              }
            }
        }
        else
        {
          direct = new File(System.getProperty("user.home")); //Could make a preference dialog
        }
        return direct;
    }
    public static File getUserWepsRoot()
    {
      // A preset c_userWepsRoot takes precedence; otherwise the result is a .weps folder inside
      // the directory chosen by getUserHome.
      return c_userWepsRoot != null?c_userWepsRoot:new File(getUserHome(),".weps/");
    }
    private static File c_userWepsRoot;
}
