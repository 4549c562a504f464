/*
 * Stand-in del servidor de estilo Xtream: player_api.php y los archivos de stream
 * /{live|movie|series}/{usuario}/{clave}/{id}.{ext}, desde xtream.json.
 */
package standin;

public final class XtreamRoutes {
    XtreamRoutes(StandInServer s) {
    }
}
