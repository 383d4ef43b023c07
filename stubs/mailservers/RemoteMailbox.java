// Stand-in data of a remote mailbox (Exchange or Microsoft 365) for the EWS and Graph stand-ins: its folder tree with item counts, and the mails sent through it.
package mailservers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;

public class RemoteMailbox {
    public static class Folder {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String displayName;
        public final Folder parent;
        public final List<Folder> children = new ArrayList<>();
        public volatile long totalCount;

        Folder(String displayName, Folder parent, long totalCount) {
            this.displayName = displayName;
            this.parent = parent;
            this.totalCount = totalCount;
        }
    }

    private final String address;
    public final Folder root = new Folder("Root", null, 0);
    private final List<JSONObject> sent = Collections.synchronizedList(new ArrayList<>());

    // A mailbox with an empty Inbox.
    public RemoteMailbox(String address) {
        this.address = address;
        addFolder(root, "Inbox", 0);
    }

    public String getAddress() {
        return address;
    }

    public Folder addFolder(Folder parent, String displayName, long totalCount) {
        Folder folder = new Folder(displayName, parent, totalCount);
        parent.children.add(folder);
        return folder;
    }

    // A well-known name (inbox, root, msgfolderroot), a display name of a top folder, or an id.
    public Folder find(String idOrName) {
        // Here root and msgfolderroot give the same folder, whereas in Exchange msgfolderroot is a
        // distinct folder below root.
        if ("root".equalsIgnoreCase(idOrName) || "msgfolderroot".equalsIgnoreCase(idOrName)) {
            return root;
        }
        for (Folder folder : all()) {
            if (folder.id.equals(idOrName) || (folder.parent == root && folder.displayName.equalsIgnoreCase(idOrName))) {
                return folder;
            }
        }
        return null;
    }

    // Every folder below the root, depth first.
    public List<Folder> all() {
        List<Folder> folders = new ArrayList<>();
        collect(root, folders);
        return folders;
    }

    private void collect(Folder folder, List<Folder> folders) {
        for (Folder child : folder.children) {
            folders.add(child);
            collect(child, folders);
        }
    }

    void recordSent(JSONObject mail) {
        sent.add(mail);
    }

    // The mails sent through the mailbox, as the client sent them.
    public List<JSONObject> getSentMails() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
