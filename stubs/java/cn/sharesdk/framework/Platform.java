// Stand-in for ShareSDK's Platform (MobTech's sign-in/share service, which no registry serves): a
// share platform known by its name ("Wechat", "WechatMoments", "SinaWeibo", ...).
package cn.sharesdk.framework;

public class Platform {
    /** The action code of a share, as ShareSDK reports it to PlatformActionListener. */
    public static final int ACTION_SHARE = 9;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
