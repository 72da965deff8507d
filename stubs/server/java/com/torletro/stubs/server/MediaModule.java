package com.torletro.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Server stand-in, module "media": uploads (fields in the query, the file as the body) kept in
 * their album, an album's media listed a page at a time, and the files served again at
 * GET /media/file/&lt;mediaId&gt;.
 */
class MediaModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        Server server = call.server;
        State state = server.state;
        switch (call.method) {
            case "file": {
                State.Media media = state.media.get(call.need("id"));
                if (media == null) {
                    throw new Failure(404, "NoSuchMedia");
                }
                return Reply.file(media.data);
            }
            case "upload": {
                State.User user = call.user();
                State.Album album = state.albums.get(call.need("albumId"));
                if (album == null) {
                    throw new Failure(404, "NoSuchAlbum");
                }
                State.Media media = new State.Media();
                String sourceId = call.params.get("sourceMediaId");
                State.Media source = sourceId == null ? null : state.media.get(sourceId);
                if (sourceId != null && source == null) {
                    throw new Failure(404, "NoSuchMedia");
                }
                media.mediaId = state.newId();
                media.albumId = album.albumId;
                media.creatorId = user.userId;
                media.type = source != null ? source.type : call.need("type");
                media.fileName = source != null ? source.fileName : call.params.get("fileName");
                media.duration = source != null ? source.duration : call.params.get("duration");
                media.data = source != null ? source.data : call.body;
                media.hash = call.params.get("hash");
                state.media.put(media.mediaId, media);
                album.media.add(media);
                album.lastModified = media.createdTime;
                return Reply.result(media.toJson(server.baseUrl));
            }
            case "listMedia": {
                call.user();
                State.Album album = state.albums.get(call.need("albumId"));
                if (album == null) {
                    throw new Failure(404, "NoSuchAlbum");
                }
                List<JSONObject> media = new ArrayList<>();
                for (State.Media item : album.media) {
                    media.add(item.toJson(server.baseUrl));
                }
                return Reply.page(media, call);
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }
}
