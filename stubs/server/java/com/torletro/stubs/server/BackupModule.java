package com.torletro.stubs.server;

/** Server stand-in, module "backup": each user's photo backup albums, one per product. */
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
                State.Album album = new State.Album();
                album.albumId = state.newId();
                album.albumName = product;
                album.albumType = "Product";
                album.creatorId = user.userId;
                state.albums.put(album.albumId, album);
                return Reply.result(album.toJson());
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }
}
