/*
 * A plain holder for one app_media row. id, type, path, name and serverId map one-to-one onto the
 * columns id, type, path, name and server_id that AppMediaHelper writes and reads.
 */
package cn.com.garrolix.oneapps.db;

/**
 * 本地媒体记录，id 为完整的 appimg://、appvideo://、appvoice:// 地址
 */
public class AppMedia {
    private String id;
    private String type;
    /**
     * path is the file location that AppMediaHelper and the bridge handlers open or delete.
     */
    private String path;
    private String name;
    /**
     * serverId is the server file id that DownloadFileHandler stores for a downloaded file.
     */
    private String serverId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
