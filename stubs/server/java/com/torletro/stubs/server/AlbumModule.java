package com.torletro.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** Server stand-in, module "album": a group's albums, and the user's own album. */
class AlbumModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        State state = call.server.state;
        State.User user = call.user();
        switch (call.method) {
            case "listAlbums": {
                String groupId = call.need("groupId");
                GroupBulletinModule.memberGroup(state, groupId, user);
                JSONArray results = new JSONArray();
                for (State.Album album : state.albums.values()) {
                    if (groupId.equals(album.groupId)) {
                        results.put(album.toJson());
                    }
                }
                return Reply.ok(new JSONObject().put("results", results));
            }
            case "myAlbum": {
                for (State.Album album : state.albums.values()) {
                    if (album.albumType.equals("Personal") && album.creatorId.equals(user.userId)) {
                        return Reply.result(album.toJson());
                    }
                }
                return Reply.result(state.newAlbum(user.displayName, "Personal", user.userId, null).toJson());
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }
}
