/*
 * Keeps per-owner show records in a local SQLite table keyed by (owner, id). Each record holds a
 * JSON snapshot of the show plus favorite and liked flags with their timestamps. The companion
 * derives the owner string from session preferences, using the member id when present and a
 * persisted guest id otherwise. setMark upserts the show first so its row exists, then updates the
 * mark columns in place. HistoryDatabase owns the schema and its single migration.
 */
package app.anime;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import org.json.JSONObject;

public final class PlaybackHistory {
   public static final Companion Companion = new Companion();
   /**
    * Shared by all instances; the factory below gives it one daemon thread named playback-history,
    * so tasks run one at a time and never keep the process alive.
    */
   public static final ExecutorService executor;
   public final String owner;
   public final String memberPrefix;
   public final HistoryDatabase database;
   public final SharedPreferences preferences;
   public final ConcurrentHashMap cache;
   public final Mutex gate;

   public static final Thread executor$lambda$0(Runnable runnable) {
      Thread thread = new Thread(runnable, "playback-history");
      thread.setDaemon(true);
      return thread;
   }

   public PlaybackHistory(Context context, String owner, String memberPrefix) {
      this.owner = owner;
      this.memberPrefix = memberPrefix;
      Context applicationContext = context.getApplicationContext();
      this.database = new HistoryDatabase(applicationContext);
      this.preferences = context.getSharedPreferences("history_policy", 0);
      this.cache = new ConcurrentHashMap();
      this.gate = MutexKt.Mutex(false);
   }

   /**
    * Fills in omitted arguments from mask: bit 8 sets likes to 0 and bit 16 sets markedAt to null;
    * marker is ignored.
    */
   public static void setMark$default(PlaybackHistory history, Show show, String kind, boolean enabled, long likes, Long markedAt, int mask, Object marker) {
      if ((mask & 8) != 0) {
         likes = 0;
      }

      if ((mask & 16) != 0) {
         markedAt = null;
      }

      history.setMark(show, kind, enabled, likes, markedAt);
   }

   /**
    * Only favorite and liked pass the check, and kind is spliced into the SQL as a column name, so
    * the check limits the statement to favorite/favorite_at or liked/liked_at. Synchronized so
    * marks on one instance cannot interleave.
    */
   public final synchronized void setMark(Show show, String kind, boolean enabled, long likes, Long markedAt) {
      boolean validKind;
      if (!"favorite".equals(kind) && !"liked".equals(kind)) {
         validKind = false;
      } else {
         validKind = true;
      }

      if (!validKind) {
         throw new IllegalArgumentException("Failed requirement.");
      } else {
         // Upsert first, because the UPDATE matches nothing when the row is missing. A null
         // markedAt is sent as -1 so the explicit-time branch fails, and the kind=0 test reads the
         // value from before this statement. For example, enabling a favorite that was never set
         // stores the current time, enabling it again keeps the old time, and disabling it stores
         // 0.
         this.upsertShow(show);
         // Clearing the mark resets its time; an explicit time wins; otherwise the first time it was set is kept.
         this.database.getWritableDatabase().execSQL("UPDATE records SET " + kind + "_at=CASE WHEN ?=0 THEN 0 WHEN ?>=0 THEN ? WHEN " + kind + "=0 THEN ? ELSE " + kind + "_at END," + kind + "=? WHERE owner=? AND id=?", new Object[]{enabled ? 1 : 0, markedAt != null ? markedAt : -1L, markedAt != null ? markedAt : 0L, System.currentTimeMillis(), enabled ? 1 : 0, this.owner, show.getShowId()});
         // Likes are written only for the liked kind, so a favorite call leaves the count as it
         // was.
         if ("liked".equals(kind)) {
            this.database.getWritableDatabase().execSQL("UPDATE records SET likes=? WHERE owner=? AND id=?", new Object[]{likes, this.owner, show.getShowId()});
         }

      }
   }

   /**
    * INSERT OR IGNORE creates the row with every progress and mark column at its default only when
    * (owner, id) is new. The UPDATE then replaces the payload in both cases, so existing marks and
    * progress survive.
    */
   public final void upsertShow(Show show) {
      try {
         JSONObject json = new JSONObject()
                 .put("id", show.getShowId())
                 .put("title", show.getTitle())
                 .put("summary", show.getSummary())
                 .put("cover_url", show.getCoverUrl())
                 .put("episode_count", show.getEpisodeCount())
                 .put("finished", show.isFinished())
                 .put("metadata", show.getMetadata());

         String payload = json.toString();
         this.database.getWritableDatabase().execSQL("INSERT OR IGNORE INTO records(owner,id,payload) VALUES(?,?,?)", new Object[] { owner, show.getShowId(), payload });
         this.database.getWritableDatabase().execSQL("UPDATE records SET payload=? WHERE owner=? AND id=?", new Object[] { payload, owner, show.getShowId() });
      } catch (Throwable error) {
         throw rethrowUnchecked(error);
      }
   }

   /**
    * Throws any Throwable without declaring it: the cast to T is erased, so a checked
    * JSONException passes through unwrapped. It never returns; the return type only lets callers
    * write throw.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      ExecutorService executorService =
              Executors.newSingleThreadExecutor(PlaybackHistory::executor$lambda$0);
      executor = executorService;
   }

   /** The anime store of the current owner, as AnimeRepository asks for it. */
   public static PlaybackHistory get(Context context) {
      return Companion.create(context);
   }

   public static final class Companion {
      public Companion() {
      }

      /**
       * Example: a member_id of 42 gives the owner anime:member:42, and a guest gets anime:guest:
       * followed by the UUID.
       */
      public final PlaybackHistory create(Context context) {
         return new PlaybackHistory(context, "anime:" + owner(context), "anime:member:");
      }

      /**
       * Synchronized so two first calls cannot each store a different guest id. A new UUID is
       * saved with commit, and a failed commit throws, so an id that was not saved is never
       * returned.
       */
      public final synchronized String owner(Context context) {
         SharedPreferences preferences = context.getSharedPreferences("user-session", 0);
         String str = preferences.getString("member_id", null);
         if (str != null && !StringsKt.isBlank(str)) {
            return "member:" + str;
         } else {
            str = preferences.getString("local_guest_id", null);
            if (str == null) {
               str = UUID.randomUUID().toString();
               if (!preferences.edit().putString("local_guest_id", str).commit()) {
                  throw new IllegalStateException("Check failed.");
               }
            }

            return "guest:" + str;
         }
      }
   }

   public static final class HistoryDatabase extends SQLiteOpenHelper {
      public HistoryDatabase(Context context) {
         super(context, "personal-library.db", null, 2);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // Fresh installs get the complete version-2 table, so the two _at columns here must stay
         // in step with onUpgrade.
         db.execSQL("CREATE TABLE records(owner TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,episode TEXT NOT NULL DEFAULT '',number INTEGER NOT NULL DEFAULT 0,position INTEGER NOT NULL DEFAULT 0,history_at INTEGER NOT NULL DEFAULT 0,favorite INTEGER NOT NULL DEFAULT 0,liked INTEGER NOT NULL DEFAULT 0,completed INTEGER NOT NULL DEFAULT 0,likes INTEGER NOT NULL DEFAULT 0,sync_at INTEGER NOT NULL DEFAULT 0,favorite_at INTEGER NOT NULL DEFAULT 0,liked_at INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,id))");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Version-1 tables lack the mark timestamps; existing rows get 0 in both new columns.
         if (oldVersion < 2) {
            db.execSQL("ALTER TABLE records ADD COLUMN favorite_at INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE records ADD COLUMN liked_at INTEGER NOT NULL DEFAULT 0");
         }

      }
   }
}
