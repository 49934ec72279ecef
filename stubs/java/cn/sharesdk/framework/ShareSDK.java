// Stand-in for ShareSDK (MobTech's sign-in/share service, which no registry serves). None of its
// platforms is here: the list is empty, so only the app's own share entries are offered.
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform[] getPlatformList() {
        // ShareSDK itself returns every platform configured for the app.
        return new Platform[0];
    }
}
