package com.torletro.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Server stand-in, module "backup": each user's photo backup albums, one per product, listed a page at a time. */
class BackupModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        Server server = call.server;
        State state = server.state;
        State.User user = call.user();
        switch (call.method) {
            case "createProductAlbum": {
                String product = call.need("product");
                for (State.Album album : state.albums.values()) {
                    if (album.albumType.equals("Product") && album.creatorId.equals(user.userId) && album.albumName.equals(product)) {
                        return Reply.result(album.toJson());
                    }
                }
                return Reply.result(state.newAlbum(product, "Product", user.userId, null).toJson());
            }
            case "listAlbum": {
                String albumType = call.need("albumType");
                List<State.Album> albums = new ArrayList<>();
                for (State.Album album : state.albums.values()) {
                    if (album.albumType.equals(albumType) && album.creatorId.equals(user.userId)) {
                        albums.add(album);
                    }
                }
                albums.sort(Comparator.comparingLong(album -> Long.parseLong(album.albumId)));
                List<JSONObject> results = new ArrayList<>();
                for (State.Album album : albums) {
                    results.add(album.toJson());
                }
                return Reply.page(results, call);
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }
}
