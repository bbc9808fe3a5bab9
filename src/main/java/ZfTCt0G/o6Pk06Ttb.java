package ZfTCt0G;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class o6Pk06Ttb {
	public static PackageInfo lvPaTtkK1k(PackageManager packageManager, String packageName, int flags) throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}
}
