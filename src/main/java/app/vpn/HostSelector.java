/*
 * Chooses a route node in two steps. buildCandidates turns a set of paired node names into
 * RouteCandidate host pairs, ordered by the fixed preferredNodes list and resolved through a
 * caller-supplied function. pickBest then takes measured NetworkCandidates and picks one that is
 * nearly as fast as the fastest, favouring the earlier entry in preferredNodes. The preferredNodes
 * list is therefore both the filter and the priority order for the two methods.
 */
package app.vpn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class HostSelector {
   /**
    * The list order is the priority: vps2b ranks highest and usa3 lowest.
    */
   public static final List preferredNodes;
   public static final List primaryNodes;

   static {
      preferredNodes = kotlin.collections.CollectionsKt.listOf(new String[]{"vps2b", "vps2", "nl", "usa3"});
      primaryNodes = kotlin.collections.CollectionsKt.listOf("vps2b");
   }

   public static ArrayList buildCandidates(Set paired, HostResolver resolve) {
      ArrayList pairedNodes = new ArrayList();
      Iterator nodeIterator = preferredNodes.iterator();

      while(nodeIterator.hasNext()) {
         Object node = nodeIterator.next();
         if (paired.contains((String)node)) {
            pairedNodes.add(node);
         }
      }

      ArrayList candidates = new ArrayList();
      Iterator pairedIterator = pairedNodes.iterator();

      while(pairedIterator.hasNext()) {
         String node = (String)pairedIterator.next();
         Object resolved = resolve.invoke(node);
         // a blank host counts as unresolved
         if (kotlin.text.StringsKt.isBlank((String)resolved)) {
            resolved = null;
         }

         String host = (String)resolved;
         RouteCandidate candidate = null;
         if (host != null) {
            candidate = new RouteCandidate(node, host);
         }

         if (candidate != null) {
            candidates.add(candidate);
         }
      }

      return candidates;
   }

   /**
    * Returns null when no candidate has a non-negative latency on a preferred node. Example: vps2
    * at 40 ms, nl at 10 ms and usa3 at 200 ms. The fastest time is 10, so the 80 ms window keeps
    * vps2 and nl. vps2 sits earlier in preferredNodes, so vps2 wins despite being slower.
    */
   public static NetworkCandidate pickBest(ArrayList candidates) {
      ArrayList eligible = new ArrayList();
      Iterator candidateIterator = candidates.iterator();

      while(candidateIterator.hasNext()) {
         Object item = candidateIterator.next();
         NetworkCandidate candidate = (NetworkCandidate)item;
         // A negative latency excludes the candidate entirely, so it can neither win nor set the
         // fastest time.
         if (candidate.latencyMs >= 0L && preferredNodes.contains(candidate.route.node)) {
            eligible.add(item);
         }
      }

      if (eligible.isEmpty()) {
         return null;
      } else {
         Iterator latencyIterator = eligible.iterator();
         Long minLatency;
         if (!latencyIterator.hasNext()) {
            minLatency = null;
         } else {
            minLatency = ((NetworkCandidate)latencyIterator.next()).latencyMs;

            while(latencyIterator.hasNext()) {
               Long latency = ((NetworkCandidate)latencyIterator.next()).latencyMs;
               if (((Comparable)minLatency).compareTo(latency) > 0) {
                  minLatency = latency;
               }
            }
         }

         if (minLatency == null) {
            return null;
         } else {
            long fastest = minLatency;
            ArrayList nearFastest = new ArrayList();

            // keep only candidates within 80 ms of the fastest one
            Iterator nearIterator = eligible.iterator();
            while(nearIterator.hasNext()) {
               Object item = nearIterator.next();
               if (((NetworkCandidate)item).latencyMs - fastest <= 80L) {
                  nearFastest.add(item);
               }
            }

            // prefer the node listed first, then the lower latency; ties keep the earlier one
            Iterator bestIterator = nearFastest.iterator();
            Object best = null;
            if (bestIterator.hasNext()) {
               best = bestIterator.next();

               while(bestIterator.hasNext()) {
                  Object next = bestIterator.next();
                  NetworkCandidate bestCandidate = (NetworkCandidate)best;
                  NetworkCandidate nextCandidate = (NetworkCandidate)next;
                  Integer bestIndex = preferredNodes.indexOf(bestCandidate.route.node);
                  int order = kotlin.comparisons.ComparisonsKt.compareValues(bestIndex, preferredNodes.indexOf(nextCandidate.route.node));
                  if (order == 0) {
                     order = kotlin.comparisons.ComparisonsKt.compareValues(bestCandidate.latencyMs, nextCandidate.latencyMs);
                  }

                  if (order > 0) {
                     best = next;
                  }
               }
            }

            return (NetworkCandidate)best;
         }
      }
   }
}
