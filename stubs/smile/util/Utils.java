// Stand-in for smile.util.Utils of the PBX engine library (the maker's library, not served on
// Maven Central; this project holds only its ResourceStore): the helpers the client calls.
package smile.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class Utils {

    private Utils() {}

    /** A GUID seeded by the given time: the same time gives the same GUID. */
    public static String generateGUID(long time) {
        Random random = new Random(time);
        return new UUID(random.nextLong(), random.nextLong()).toString();
    }

    /** A random int from min to max, both included. */
    public static int intRandom(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /** Gives "Everyone" full control of the file or folder (Windows ACLs; inherited by its content). */
    public static void setWindowsAllPermissions(File file) {
        try {
            AclFileAttributeView view = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
            if (view == null) return;
            UserPrincipal everyone = file.toPath().getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName("Everyone");
            AclEntry entry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(everyone)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                    .build();
            List<AclEntry> acl = view.getAcl();
            acl.add(0, entry);
            view.setAcl(acl);
        } catch (IOException e) {
            ResourceStore.toLog("Utils : setWindowsAllPermissions " + file + " : " + e);
        }
    }
}
