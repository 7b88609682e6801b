/*
 * Lists the IPv4 addresses a local cast session could use, taken from every Wi-Fi or Ethernet
 * network the ConnectivityManager reports, skipping VPNs, loopback and link-local addresses. For
 * each address, choices checks whether the given receiver is in the same subnet and is reached
 * either as the default-route gateway or through a directly connected route. It then sorts the
 * list so reachable entries come first. sameSubnet is a standalone prefix comparison that choices
 * also uses.
 */
package com.cymezo.glassesprotocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;

/** An IPv4 address on a local Wi-Fi or Ethernet network that the user can choose. */
public final class CastNetwork {
  public final Inet4Address address;
  public final int prefixLength;
  /**
   * True only when the receiver shares this address's subnet and the link either uses it as the
   * default gateway or has a gateway-less route covering it.
   */
  public final boolean routerReachable;
  private final boolean active;
  private final boolean wired;

  private CastNetwork(
      LinkAddress link,
      boolean active,
      boolean wired,
      boolean routerReachable) {
    this.address = (Inet4Address) link.getAddress();
    this.prefixLength = link.getPrefixLength();
    this.active = active;
    this.wired = wired;
    this.routerReachable = routerReachable;
  }

  /**
   * Enumerates the IPv4 addresses of every non-VPN Wi-Fi or Ethernet network, ordered so that
   * networks that reach the receiver come first, then the active network, then wired ones.
   */
  public static ArrayList<CastNetwork> choices(Context context, Inet4Address receiver) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    ArrayList<CastNetwork> result = new ArrayList<>();
    // Without the system service there is nothing to enumerate, so callers get an empty list
    // rather than null.
    if (manager == null) {
      return result;
    }
    Network active = manager.getActiveNetwork();
    for (Network network : manager.getAllNetworks()) {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      LinkProperties properties = manager.getLinkProperties(network);
      if (capabilities == null
          || properties == null
          || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
          || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
              && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
        continue;
      }
      boolean wired = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
      for (LinkAddress link : properties.getLinkAddresses()) {
        InetAddress value = link.getAddress();
        if (!(value instanceof Inet4Address)
            || value.isLoopbackAddress()
            || value.isLinkLocalAddress()) {
          continue;
        }
        // A null receiver marks every entry unreachable, so the order then depends only on the
        // active and wired flags.
        boolean routerInSubnet = receiver != null
            && sameSubnet(value, receiver, link.getPrefixLength());
        boolean router = routerInSubnet && hasGateway(properties, receiver);
        // The receiver may be a plain host on the LAN rather than the router, so fall back to an
        // on-link route (one with no gateway) that covers it.
        if (routerInSubnet && !router) {
          router = properties.getRoutes().stream()
              .anyMatch(route -> !route.hasGateway() && route.matches(receiver));
        }
        result.add(new CastNetwork(link, network.equals(active), wired, router));
      }
    }
    // Booleans sort false before true, so negating each flag puts true first; List.sort is stable,
    // so ties keep enumeration order.
    Comparator<CastNetwork> priority =
        Comparator.comparing((CastNetwork link) -> !link.routerReachable)
            .thenComparing(link -> !link.active)
            .thenComparing(link -> !link.wired);
    result.sort(priority);
    return result;
  }

  private static boolean hasGateway(LinkProperties properties, Inet4Address receiver) {
    for (RouteInfo route : properties.getRoutes()) {
      if (route.isDefaultRoute() && receiver.equals(route.getGateway())) {
        return true;
      }
    }
    return false;
  }

  public static boolean sameSubnet(InetAddress first, InetAddress second, int prefixLength) {
    if (!(first instanceof Inet4Address)
        || !(second instanceof Inet4Address)
        || prefixLength < 1
        || prefixLength > 32) {
      return false;
    }
    byte[] firstBytes = first.getAddress();
    byte[] secondBytes = second.getAddress();
    int fullBytes = prefixLength / Byte.SIZE;
    int remainingBits = prefixLength % Byte.SIZE;
    for (int i = 0; i < fullBytes; i++) {
      if (firstBytes[i] != secondBytes[i]) {
        return false;
      }
    }
    if (remainingBits == 0) {
      return true;
    }
    // Example: prefix 20 gives fullBytes 2 and remainingBits 4, so mask is 0xf0; third bytes 0x10
    // and 0x1f differ only in the low nibble, so the addresses match.
    int mask = (0xff << (Byte.SIZE - remainingBits)) & 0xff;
    return ((firstBytes[fullBytes] ^ secondBytes[fullBytes]) & mask) == 0;
  }
}
