/*
 * Stand-in del panel: GET /api/config y POST /api/devices/heartbeat (firmados con las cabeceras de
 * PanelAuth), desde panel.json.
 */
package standin;

public final class PanelRoutes {
    PanelRoutes(StandInServer s) {
    }
}
