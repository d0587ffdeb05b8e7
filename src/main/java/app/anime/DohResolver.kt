/*
 * Resolves hostnames over DNS-over-HTTPS by racing several providers, and implements OkHttp's Dns
 * so a client can use it directly. resolveHostname (A/AAAA) and queryAll (TXT) share one
 * scheduling scheme: providers are ordered by tier, the first starts at once, and another provider
 * of the same tier starts every 350 ms while queries are still open. A new tier starts only when
 * nothing is in flight. Once a result arrives or the deadline passes, every outstanding future and
 * HTTP call is cancelled. Address answers are filtered to public IPs and cached per hostname. TXT
 * answers feed resolveSorted, which verifies them and orders them by config version.
 */
package app.anime

import okhttp3.Call
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * orderGroup receives the provider indices of one tier and must return a permutation of them,
 * which orderProviders enforces with require. When clientFactory is set, its client replaces the
 * default per-provider client.
 */
class DohResolver(
    private val providers: List<DohProvider> = DEFAULT_PROVIDERS,
    private val orderGroup: (List<Int>) -> List<Int> = List<Int>::shuffled,
    private val clientFactory: ((DohProvider) -> OkHttpClient)? = null,
) : Dns {
    /**
     * Keyed by the exact hostname string; entries expire by System.nanoTime, and the whole map is
     * cleared once it reaches 128 entries.
     */
    private val cache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Built index-aligned with providers, so queryProvider reaches provider i through clients[i].
     */
    private val clients = providers.map { p ->
        clientFactory?.invoke(p)
            ?: OkHttpClient.Builder().proxy(Proxy.NO_PROXY).dns(object : Dns {
            // Parsed once per client, so each lookup is a string comparison.
            private val host = p.url.toHttpUrl().host
            override fun lookup(hostname:String):List<InetAddress> {
                // This client can resolve only its provider's own host, and never through this
                // resolver, so a provider lookup cannot recurse; redirects are disabled as well.
                if(hostname != host) throw java.net.UnknownHostException(hostname)
                // Every configured address must be an IP literal; one bad entry fails the whole
                // lookup instead of being skipped.
                return p.addresses.map{parseIpLiteral(it) ?: throw java.net.UnknownHostException(it)}
            }
        }).connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS).retryOnConnectionFailure(false)
            .followRedirects(false).build()
    }

    /**
     * IP literals come back directly; other names come from the cache or a fresh provider race.
     */
    override fun lookup(hostname:String):List<InetAddress> = resolveHostname(hostname).addresses

    /**
     * names must hold one or two entries of at most 253 characters with at least two dot-separated
     * labels. TXT records are fetched within 5 s and verified twice: the first pass only filters,
     * since a throwing verifyRecord makes queryAll drop the record. Records of equal version must
     * match once quotes and whitespace are removed, so "a b" and "\"ab\"" agree but "ab" and "ac"
     * fail the require. Output is ordered newest version first.
     */
    fun resolveSorted(names:List<String>, key:ByteArray, now:Long, revocationStart:Long):List<String> {
        require(names.size in 1..2 && names.all {it.length <= 253 && it.matches(Regex("[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+"))})
        val verifier = DiscoveryVerifier(key)
        val records = queryFirstNonEmpty(names, System.nanoTime() + TimeUnit.SECONDS.toNanos(5), decode = {it}){_,txt ->
            verifier.verifyRecord(txt, now, revocationStart); true
        }.map{it.second}.distinct()
        return records.map{it to verifier.verifyRecord(it, now, revocationStart)}
            .groupBy{it.second.policy.serial}.values.onEach{require(it.map{it.first.filterNot{c -> c == '"' || c.isWhitespace()}}.distinct().size == 1){"同版本引导配置冲突"}
            }.flatten().sortedByDescending{it.second.policy.serial}
            .map{it.first}
    }

    /**
     * Names are tried in order, all against the same deadline; the first name with any accepted
     * value wins, and later names are never queried.
     */
    fun queryFirstNonEmpty(names:List<String>, deadline:Long, decode:(String)->String, accept:(String,String)->Boolean):List<Pair<String,String>> =
        names.firstNotNullOfOrNull{ name -> queryAll(listOf(name), deadline, decode, accept).takeIf{it.isNotEmpty()} }.orEmpty()

    fun evict(hostname:String) { cache.remove(hostname) }

    // Provider indices ordered by ascending tier, each tier ordered by orderGroup
    private fun orderProviders():List<Int> = providers.indices.groupBy{providers[it].tier}.toSortedMap().values
        .flatMap{ group -> val ordered = orderGroup(group); require(ordered.size == group.size && ordered.toSet() == group.toSet()); ordered }

    /**
     * Returns (data, TTL) pairs for one provider and record type. The call is queued in calls
     * before stopped is checked, so a stop raised at any moment either cancels it here or is
     * reached by the caller's finally block.
     */
    private fun queryProvider(index:Int, host:String, type:Int, calls:ConcurrentLinkedQueue<Call>?, stopped:AtomicBoolean?):List<Pair<String,Long>> {
        val provider=providers[index]; val id=ThreadLocalRandom.current().nextInt(65536)
        // Wire providers get a POST of a binary query carrying a random 16-bit id; JSON providers
        // get a GET with name, type and cd=false.
        val request=if(provider.wire) Request.Builder().url(provider.url)
            .header("Accept","application/dns-message")
            .post(DnsWire.encodeQuery(host,type,id).toRequestBody("application/dns-message".toMediaType()))
            .build()
        else provider.url.toHttpUrl().newBuilder().addQueryParameter("name",host)
            .addQueryParameter("type",type.toString()).addQueryParameter("cd","false").build()
            .let{ Request.Builder().url(it).header("Accept","application/dns-json").build() }
        val call=clients[index].newCall(request)
        calls?.add(call)
        if(stopped?.get()==true){call.cancel(); throw InterruptedIOException()}
        return call.execute().use{ response ->
            require(response.isSuccessful)
            val source=response.body?.source() ?: error("empty DoH response")
            // request(65537) succeeds only if at least 65537 bytes can be buffered, so bodies are
            // limited to 65536 bytes.
            require(!source.request(65537)){"DoH响应过大"}
            if(provider.wire){
                require(response.header("Content-Type")?.substringBefore(';')?.trim()=="application/dns-message")
                DnsWire.decodeAnswers(source.readByteArray(),host,type,id)
            } else {
                // Only NOERROR (Status 0) answers that are not truncated are read.
                val json=JSONObject(source.readUtf8()); require(json.getInt("Status")==0 && !json.optBoolean("TC", false))
                // Question may be a single object or a one-element array.
                val q=json.get("Question").let{it as? JSONObject ?: (it as JSONArray).let{a->require(a.length()==1); a.getJSONObject(0)}}
                // The echoed question must match the queried name case-insensitively, ignoring a
                // trailing dot, and the requested type.
                require(q.getString("name").trimEnd('.').equals(host.trimEnd('.'),true) && q.getInt("type")==type)
                // A missing Answer array means no records, not an error.
                val answers=json.optJSONArray("Answer") ?: return@use emptyList()
                require(answers.length()<=64)
                // Starts with the queried name; CNAME targets are added so answers for aliases
                // count. TTLs are clamped to 0..600 s, and a missing TTL becomes 0.
                val names=mutableSetOf(host.trimEnd('.').lowercase())
                // Follow CNAME (type 5) chains up to 8 hops
                repeat(8){ for(i in 0 until answers.length()){ val r=answers.getJSONObject(i)
                    // Each of the 8 passes scans every record, so a.com→b.com→c.net is followed
                    // even if the records are listed in reverse order.
                    if(r.getInt("type")==5 && names.contains(r.getString("name").trimEnd('.').lowercase()))
                        names += r.getString("data").trimEnd('.').lowercase() } }
                (0 until answers.length()).map{answers.getJSONObject(it)}
                    .filter{it.getInt("type")==type && names.contains(it.getString("name").trimEnd('.').lowercase())}
                    .map{it.getString("data") to it.optLong("TTL", 0L).coerceIn(0,600)}
            }
        }
    }

    fun resolveHostname(hostname:String):DohAddressAnswer {
        // Literals are returned with zero lifetime and never cached.
        parseIpLiteral(hostname)?.let{
            val now=System.currentTimeMillis()/1000
            return DohAddressAnswer(listOf(it), now, now)
        }
        cache[hostname]?.takeIf { it.untilNanos > System.nanoTime() }?.let { return it.answer }
        val deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(5); val calls=ConcurrentLinkedQueue<Call>(); val stopped=AtomicBoolean(false)
        val order=orderProviders()
        // cursor indexes order; pending counts open futures; next is the AAAA grace deadline;
        // hedge is when the next same-tier provider may start.
        var cursor=0; var pending=0; var next=deadline; var hedge=0L
        val completion=ExecutorCompletionService<Triple<Int,Int,List<Pair<String,Long>>>>(EXECUTOR)
        val futures=ArrayList<Future<Triple<Int,Int,List<Pair<String,Long>>>>>()
        var primary:List<Pair<String,Long>> = emptyList(); var fallback:List<Pair<String,Long>> = emptyList()
        try{
            while(System.nanoTime()<minOf(deadline,next)){
                val now=System.nanoTime()
                // Next provider of the same tier is only started 350 ms after the previous one
                if(cursor<order.size && (pending==0 || (cursor>0 && providers[order[cursor]].tier==providers[order[cursor-1]].tier && now>=hedge))){
                    // Each provider gets an A (1) and an AAAA (28) query; failures come back as
                    // empty lists.
                    val index=order[cursor++]
                    listOf(1,28).forEach{type->
                        futures += completion.submit(Callable{Triple(index,type,runCatching{queryProvider(index,hostname,type,calls,stopped)}.getOrDefault(emptyList()))}); pending++
                    }
                    hedge=now+TimeUnit.MILLISECONDS.toNanos(350)
                }
                // Reached only when every provider has started and every result has arrived.
                if(pending==0) break
                // Wake at the deadline, at the AAAA grace end, or at hedge if another same-tier
                // provider is waiting.
                val wait=(minOf(deadline,next,if(cursor<order.size && cursor>0 && providers[order[cursor]].tier==providers[order[cursor-1]].tier) hedge else deadline)-System.nanoTime())
                if(wait<=0) continue
                val item=completion.poll(wait,TimeUnit.NANOSECONDS) ?: continue; pending--
                val (_,type,answers)=item.get()
                // Keeps parseable public addresses whose length fits the type: 4 bytes for A, 16
                // for AAAA.
                val valid=answers.filter{(ip,_)->parseIpLiteral(ip)?.let{address->isPublicAddress(address)&&address.address.size==if(type==1)4 else 16}==true}
                if(valid.isEmpty()) continue
                // An A answer ends the race; an AAAA answer waits at most 200 ms more for one
                if(type==1){primary=valid;break}
                // A later AAAA replaces fallback, but minOf keeps the grace period measured from
                // the first one.
                fallback=valid; next=minOf(next,System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(200))
            }
        }
        finally{
            // Set first, so tasks that have not reached execute yet throw instead of sending a
            // request.
            stopped.set(true)
            futures.forEach{it.cancel(true)}
            calls.forEach{it.cancel()}
        }
        // AAAA results are used only when no A result arrived.
        if(primary.isEmpty()) primary=fallback
        val addresses=primary.mapNotNull{parseIpLiteral(it.first)}.distinct().take(16)
        if(addresses.isEmpty()) throw java.net.UnknownHostException("可信DNS无可用地址: $hostname")
        // The shortest TTL wins: answers with 300 and 60 give 60 s, and 0 creates an entry that
        // has already expired. The cache uses nanoTime, while the answer carries epoch seconds.
        val ttl=primary.minOf{it.second}; val now=System.currentTimeMillis()/1000
        val answer=DohAddressAnswer(addresses,now,now+ttl)
        if(cache.size>=128) cache.clear(); cache[hostname]=CacheEntry(System.nanoTime()+TimeUnit.SECONDS.toNanos(ttl), answer); return answer
    }

    /**
     * Queries TXT (16) records for every pending name. A name is settled by the first provider
     * whose records survive decode and accept. Whatever was gathered by the deadline is returned
     * as distinct name/value pairs.
     */
    fun queryAll(names:List<String>, deadline:Long, decode:(String)->String, accept:(String,String)->Boolean):List<Pair<String,String>>{
        val output=ArrayList<Pair<String,String>>(); val pending=names.toMutableSet(); val calls=ConcurrentLinkedQueue<Call>(); val stopped=AtomicBoolean(false)
        var cursor=0; var attempts=0; var next=0L; val order=orderProviders()
        val completion=ExecutorCompletionService<Triple<Int,String,List<String>>>(EXECUTOR)
        val futures=ArrayList<Future<Triple<Int,String,List<String>>>>()
        try{
            while(pending.isNotEmpty() && System.nanoTime()<deadline){
                val now=System.nanoTime()
                if(cursor<order.size && (attempts==0 || (cursor>0 && providers[order[cursor]].tier==providers[order[cursor-1]].tier && now>=next))){
                    val index=order[cursor++]
                    for(name in pending) {
                        // A throwing decode or accept drops only that record, while a failed query
                        // yields an empty list for the name.
                        futures += completion.submit(Callable{Triple(index,name,runCatching{queryProvider(index,name,16,calls,stopped).mapNotNull{record->runCatching{decode(record.first)}.getOrNull()?.takeIf{value->runCatching{accept(name,value)}.getOrDefault(false)}}}.getOrDefault(emptyList()))})
                        attempts++
                    }
                    next=now+TimeUnit.MILLISECONDS.toNanos(350)
                }
                if(attempts==0) break
                // Waits only until next while another same-tier provider is waiting; otherwise
                // waits until the overall deadline.
                val completionDeadline=if(cursor<order.size && cursor>0 && providers[order[cursor]].tier==providers[order[cursor-1]].tier) minOf(deadline,next) else deadline
                val wait=completionDeadline-System.nanoTime(); if(wait<=0) continue
                val item=completion.poll(wait,TimeUnit.NANOSECONDS) ?: continue
                attempts--
                val (_,name,values)=item.get()
                // remove succeeds once per name, so values from slower providers for a settled
                // name are ignored.
                if(values.isNotEmpty() && pending.remove(name)) output += values.map{name to it}
            }
        }
        finally{
            stopped.set(true)
            futures.forEach{it.cancel(true)}
            calls.forEach{it.cancel()}
        }
        return output.distinct()
    }

    private data class CacheEntry(val untilNanos:Long, val answer:DohAddressAnswer) {
        override fun toString() = "Cached(untilNanos=$untilNanos, answer=$answer)"
    }

    companion object {
        /**
         * The pool is shared by every resolver instance, which caps concurrent queries at 8. Its
         * daemon threads do not keep the JVM alive.
         */
        private const val POOL_SIZE=8
        private val EXECUTOR:ExecutorService=Executors.newFixedThreadPool(POOL_SIZE){ r ->
            Thread(r,"eldetor-doh").apply { isDaemon=true }
        }

        fun parseIpLiteral(value:String):InetAddress? = if(':' in value) {
            if(!value.matches(Regex("[0-9a-fA-F:]+"))) null else runCatching{InetAddress.getByName(value)}.getOrNull()
        } else {
            val parts=value.split('.')
            if(parts.size!=4||parts.any{it.isEmpty()||!it.all(Char::isDigit)||it.length>3||it.toInt()>=256}) null
            else InetAddress.getByAddress(parts.map{it.toInt().toByte()}.toByteArray())
        }

        fun isPublicAddress(ip: InetAddress): Boolean {
            if (ip.isAnyLocalAddress || ip.isLoopbackAddress || ip.isLinkLocalAddress ||
                ip.isSiteLocalAddress || ip.isMulticastAddress) return false
            val raw = ip.address
            return if (raw.size == 16) (raw[0].toInt() and 0xfe) != 0xfc
            else {
                val a = raw[0].toInt() and 255
                val b = raw[1].toInt() and 255
                a != 0 && a < 224 && !(a == 100 && b in 64..127) && !(a == 198 && b in 18..19)
            }
        }

        /**
         * Every default provider is reached only through its listed IP literals and uses the
         * binary wire format. The setting `tv.doh` ("url@ip|ip,url@ip") replaces the list, so a run
         * on this machine points discovery at the stand-in server.
         */
        val DEFAULT_PROVIDERS = System.getProperty("tv.doh")?.split(',')?.map {
            DohProvider(it.substringBefore('@'), it.substringAfter('@').split('|'), 0, true)
        } ?: listOf(
            DohProvider("https://dns.alidns.com/dns-query", listOf("223.5.5.5","223.6.6.6"), 0, true),
            DohProvider("https://doh.pub/dns-query", listOf("1.12.12.12","120.53.53.53"), 0, true),
            DohProvider("https://doh.360.cn/dns-query", listOf("101.226.4.6","218.30.118.6"), 0, true),
            DohProvider("https://dns.google/dns-query", listOf("8.8.8.8","8.8.4.4"), 1, true),
            DohProvider("https://cloudflare-dns.com/dns-query", listOf("1.1.1.1","1.0.0.1"), 1, true),
        )
    }
}
