/*
 * Splits relay origins into those whose origin id is not in unavailable and those whose id is,
 * then decides the order in which the available ones are tried. Origins with positive weight are
 * drawn one at a time at random in proportion to their weight, with choose supplying each random
 * index. Origins with zero or negative weight follow in input order. When no origin has positive
 * weight, preferred, or else a random pick, decides where the list starts. The result carries the
 * ordered origin ids and the ids skipped as unavailable.
 */
package app.anime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class OriginSelector {
   // Orders the available origins for trying and pairs them with the ids of the unavailable ones.
   public static final kotlin.Pair selectOrigin(List origins, String preferred, Set unavailable, kotlin.jvm.functions.Function1 choose) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(origins, "origins");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(preferred, "preferred");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unavailable, "unavailable");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(choose, "choose");
      // With no origins at all, both parts of the result are empty and choose is never called.
      if (origins.isEmpty()) {
         return kotlin.TuplesKt.to(kotlin.collections.CollectionsKt.emptyList(), kotlin.collections.CollectionsKt.emptyList());
      } else {
         // Available and unavailable origins are gathered in two separate passes over origins, so
         // each keeps the input order, and an origin listed twice appears twice.
         ArrayList available = new ArrayList();

         for(Iterator iterator = origins.iterator(); iterator.hasNext();) {
            Object element = iterator.next();
            if (!unavailable.contains(((PrivateRelayOrigin)element).getOrigin())) {
               available.add(element);
            }
         }

         ArrayList skipped = new ArrayList();

         for(Iterator iterator = origins.iterator(); iterator.hasNext();) {
            Object element = iterator.next();
            if (unavailable.contains(((PrivateRelayOrigin)element).getOrigin())) {
               skipped.add(element);
            }
         }

         Collection unavailableIds = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(skipped, 10));

         for(Iterator iterator = skipped.iterator(); iterator.hasNext();) {
            unavailableIds.add(((PrivateRelayOrigin)iterator.next()).getOrigin());
         }

         List ordered;
         // If every origin is unavailable, ordered is empty while unavailableIds still lists them
         // all.
         if (available.isEmpty()) {
            ordered = kotlin.collections.CollectionsKt.emptyList();
         } else {
            Collection weighted = new ArrayList();

            for(Iterator iterator = available.iterator(); iterator.hasNext();) {
               Object element = iterator.next();
               if (((PrivateRelayOrigin)element).getWeight() > 0) {
                  weighted.add(element);
               }
            }

            // A single origin with weight above zero switches to the weighted draw, and preferred
            // is then ignored entirely.
            if (!weighted.isEmpty()) {
               List remaining = kotlin.collections.CollectionsKt.toMutableList(weighted);
               Collection picked = new ArrayList();

               // Weighted random draw without replacement.
               draw:
               while(!remaining.isEmpty()) {
                  // total is recomputed each round because the drawn origin has left remaining.
                  // Example: weights 3 and 1 give a total of 4. A cursor of 0 to 2 lands in the
                  // first origin and a cursor of 3 lands in the second. The next round's total is
                  // then just the survivor's weight.
                  int total = 0;

                  for(Iterator iterator = remaining.iterator(); iterator.hasNext();) {
                     total += ((PrivateRelayOrigin)iterator.next()).getWeight();
                  }

                  int cursor = ((Number)choose.invoke(total)).intValue();
                  // choose must return a value in [0, total); anything else fails the draw with
                  // IllegalArgumentException.
                  if (cursor < 0 || cursor >= total) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }

                  int sampled = cursor;

                  for(PrivateRelayOrigin origin : (List<PrivateRelayOrigin>)remaining) {
                     sampled -= origin.getWeight();
                     if (sampled < 0) {
                        picked.add(origin.getOrigin());
                        // The removal inside this for-each is followed at once by continue draw,
                        // so the iterator is never advanced after it. Each round removes exactly
                        // one origin, so the loop runs once per weighted origin.
                        remaining.remove(origin);
                        continue draw;
                     }
                  }

                  // Reached only if the cursor passes every weight, which the range check above
                  // rules out while all remaining weights are positive.
                  throw new NoSuchElementException("Collection contains no element matching the predicate.");
               }

               // Origins with zero or negative weight are never drawn; their ids are appended
               // after the drawn ones, in input order.
               ArrayList unweighted = new ArrayList();

               for(Iterator iterator = available.iterator(); iterator.hasNext();) {
                  Object element = iterator.next();
                  if (((PrivateRelayOrigin)element).getWeight() <= 0) {
                     unweighted.add(element);
                  }
               }

               Collection unweightedIds = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(unweighted, 10));

               for(Iterator iterator = unweighted.iterator(); iterator.hasNext();) {
                  unweightedIds.add(((PrivateRelayOrigin)iterator.next()).getOrigin());
               }

               ordered = kotlin.collections.CollectionsKt.plus(picked, unweightedIds);
            } else {
               ArrayList ids = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(available, 10));

               for(Iterator iterator = available.iterator(); iterator.hasNext();) {
                  ids.add(((PrivateRelayOrigin)iterator.next()).getOrigin());
               }

               // preferred counts only when it is among the available ids. Otherwise choose picks
               // the start index from [0, size); for example, with three ids a return of 2 starts
               // the list at the third.
               int preferredIndex = ids.indexOf(preferred);
               if (preferredIndex < 0) {
                  int sampled = ((Number)choose.invoke(ids.size())).intValue();
                  if (sampled < 0 || sampled >= ids.size()) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }

                  preferredIndex = sampled;
               }

               // Rotate the ids so that the list starts at the chosen origin.
               ordered = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.drop(ids, preferredIndex), kotlin.collections.CollectionsKt.take(ids, preferredIndex));
            }
         }

         return kotlin.TuplesKt.to(ordered, unavailableIds);
      }
   }
}
