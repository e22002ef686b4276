/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management;

/** Gives this server's MBean home and the domain's. The launcher sets both. */
public class Admin {
    private static final Admin INSTANCE = new Admin();
    private MBeanHome home;
    private MBeanHome adminHome;

    public static Admin getInstance() {
        return INSTANCE;
    }

    public void setHomes(MBeanHome home, MBeanHome adminHome) {
        this.home = home;
        this.adminHome = adminHome;
    }

    public MBeanHome getMBeanHome() {
        return home;
    }

    public MBeanHome getAdminMBeanHome() {
        return adminHome;
    }
}
