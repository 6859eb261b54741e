/*
 * Loads skin-care brands and their products through a chain of network requests, keeps them in an
 * in-memory cache, and answers main-thread queries that pick products by face age and four skin
 * scores. The first load() call starts the chain. Each finished brand goes into the cache and is
 * then passed on through a subject, so callers subscribe and then query. The query methods read
 * only the cache, so they see whichever brands have arrived so far. A center can be published
 * under a string id in a static map of weak references and looked up again elsewhere on the main
 * thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandListResponse.BrandWrapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse.BrandSummary;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse.ProductSummary;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductWrapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.RangeIterator;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SkinCareBrandCenter {

    /**
     * INIT until the first load() call, LOADING while the request chain runs, and LOADED after it
     * completes or fails. Nothing sets it back to INIT, so calling load() again after a failure
     * does not retry.
     */
    public enum State {
        INIT,
        LOADING,
        LOADED,
    }

    /**
     * Weak values let a registered center be garbage-collected once nothing else holds it; the map
     * entry stays, and getInstance then returns absent. The asserts keep all access on the main
     * thread, so this plain HashMap is shared without locking.
     */
    private static final Map<String, WeakReference<SkinCareBrandCenter>> centersById = new HashMap<>();
    /**
     * Written only by onBrandLoaded on the main thread and read by every query method.
     */
    private final BrandProductCache cache = new BrandProductCache();

    /**
     * Registering a second center under the same id replaces the first; a null id or center throws
     * NullPointerException.
     */
    public static void register(final String id, final SkinCareBrandCenter skinCareBrandCenter) {
        ThreadAssert.assertMainThread();
        centersById.put(Objects.requireNonNull(id), new WeakReference<>(Objects.requireNonNull(skinCareBrandCenter)));
    }

    /**
     * Returns absent both for an id that was never registered and for one whose center has been
     * collected.
     */
    public static Optional<SkinCareBrandCenter> getInstance(final String id) {
        ThreadAssert.assertMainThread();
        final WeakReference<SkinCareBrandCenter> instance = centersById.get(Objects.requireNonNull(id));
        final SkinCareBrandCenter brandCenter = (instance != null) ? instance.get() : null;
        return (brandCenter != null) ? Optional.of(brandCenter) : Optional.<SkinCareBrandCenter>absent();
    }

    /**
     * Guards load() so the network chain starts at most once per instance.
     */
    private State state = State.INIT;
    /**
     * Starts as an already-disposed handle so the field is never null before load() runs.
     */
    private Disposable loadDisposable = Disposables.disposed();
    /**
     * A PublishSubject does not replay items. A subscriber that joins during LOADING misses brands
     * already emitted, although those brands are already in the cache. One that joins after LOADED
     * receives only the terminal completion or error.
     */
    private final Subject<Object> loadSubject = PublishSubject.create().toSerialized();

    /**
     * Only the first call starts fetching; later calls return a view of the same subject. hide()
     * stops callers from casting the result back to a Subject and emitting into it.
     */
    public Observable<Object> load() {
        ThreadAssert.assertMainThread();
        if (state == State.INIT) {
            state = State.LOADING;
            // Cached answers come at once on the subscribing thread, and the brand image download
            // waits, which the image loader refuses on the main thread: the chain runs on a worker.
            loadDisposable = fetchBrands()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BrandResult>() {
                        @Override
                        public void accept(final BrandResult brandResult) throws Exception {
                            onBrandLoaded(brandResult);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable error) throws Exception {
                            onLoadError(error);
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            onLoadComplete();
                        }
                    });
        }
        return loadSubject.hide();
    }

    /**
     * Caches the brand before announcing it, so a subscriber reacting to the item can already
     * query that brand's products.
     */
    private void onBrandLoaded(final BrandResult brandResult) throws Exception {
        cache.put(brandResult);
        loadSubject.onNext(brandResult);
    }

    /**
     * Errors from the task detail or task status requests arrive here and end the load. Brands
     * cached before the error stay available. Per-brand failures do not arrive here, because
     * fetchBrandProducts turns them into EMPTY.
     */
    private void onLoadError(final Throwable error) throws Exception {
        state = State.LOADED;
        Log.error(SkinCareBrandCenter.class.getSimpleName(), "load", error);
        loadSubject.onError(error);
    }

    private void onLoadComplete() throws Exception {
        state = State.LOADED;
        loadSubject.onComplete();
    }

    /**
     * Runs the task detail request, then the task status request, which yields the brand list. The
     * list is flattened into one (ordering, brand) pair per brand, and each pair fetches its brand
     * data, products and image. flatMap subscribes to all brands at once, so results can arrive in
     * any order; the shared ordering lets the cache sort them back.
     */
    private static Observable<BrandResult> fetchBrands() {
        return new NetworkRequests.TaskDetailRequest()
                .fetch()
                .flatMap(new io.reactivex.functions.Function<SkinCareListResponse, SingleSource<BrandsResponse>>() {
                    @Override
                    public SingleSource<BrandsResponse> apply(final SkinCareListResponse info) throws Exception {
                        return fetchTaskStatus(info);
                    }
                }).flattenAsObservable(new io.reactivex.functions.Function<BrandsResponse, Iterable<Pair<Ordering<SkinCareBrand>, BrandSummary>>>() {
                    @Override
                    public Iterable<Pair<Ordering<SkinCareBrand>, BrandSummary>> apply(final BrandsResponse brands) throws Exception {
                        return pairWithOrdering(brands);
                    }
                }).flatMap(new io.reactivex.functions.Function<Pair<Ordering<SkinCareBrand>, BrandSummary>, ObservableSource<BrandResult>>() {
                    @Override
                    public ObservableSource<BrandResult> apply(final Pair<Ordering<SkinCareBrand>, BrandSummary> pair) throws Exception {
                        return fetchBrandProducts(pair);
                    }
                }).filter(new io.reactivex.functions.Predicate<BrandResult>() {
                    @Override
                    public boolean test(final BrandResult brandResult) throws Exception {
                        return isNotEmpty(brandResult);
                    }
                });
    }

    /**
     * Starts the status request once the detail request has succeeded; the status response carries
     * the brand list used by the rest of the chain.
     */
    private static SingleSource<BrandsResponse> fetchTaskStatus(final SkinCareListResponse info) throws Exception {
        return new NetworkRequests.TaskStatusRequest()
                .fetch();
    }

    /**
     * Pairs the single-brand request with the paged product fetch; zipWith waits for both and
     * fails if either fails. The brand image is then downloaded before the result is emitted. Any
     * error in these steps, including one thrown while building the result, is replaced by EMPTY,
     * so one brand failing does not stop the others.
     */
    private static ObservableSource<BrandResult> fetchBrandProducts(final Pair<Ordering<SkinCareBrand>, BrandSummary> pair) throws Exception {
        final BrandSummary brand = pair.second;
        return new NetworkRequests.TaskRequest(Collections.singleton(brand))
                .fetch()
                .zipWith(fetchProductPages(brand), new BiFunction<BrandListResponse, List<ProductWrapper>, BrandResult>() {
                    @Override
                    public BrandResult apply(final BrandListResponse result, final List<ProductWrapper> products) throws Exception {
                        return buildBrandResult(pair, brand, result, products);
                    }
                })
                .flatMap(new io.reactivex.functions.Function<BrandResult, SingleSource<BrandResult>>() {
                    @Override
                    public SingleSource<BrandResult> apply(final BrandResult brandResult) throws Exception {
                        return downloadBrandImage(brandResult);
                    }
                })
                .onErrorReturn(new io.reactivex.functions.Function<Throwable, BrandResult>() {
                    @Override
                    public BrandResult apply(final Throwable error) throws Exception {
                        return onBrandError(error);
                    }
                })
                .toObservable();
    }

    /**
     * Takes the first brand of a response requested for this one brand. An empty brand list throws
     * IndexOutOfBoundsException inside the zip, and onErrorReturn turns that into EMPTY.
     */
    private static BrandResult buildBrandResult(final Pair<Ordering<SkinCareBrand>, BrandSummary> pair,
                                                final BrandSummary brand,
                                                final BrandListResponse result,
                                                final List<ProductWrapper> products) throws Exception {
        return new BrandResult(pair.first, brand, (BrandWrapper) result.getBrands().get(0), products);
    }

    /**
     * Single.fromFuture blocks the subscribing thread until Glide's download future finishes, and
     * a failed download fails the whole brand. The downloaded file is handed to withFile, which
     * returns the brand result as it was.
     */
    private static SingleSource<BrandResult> downloadBrandImage(final BrandResult brandResult) throws Exception {
        return Single.fromFuture(Glide.with(Globals.getAppContext())
                .download(brandResult.result.getPayload().getBrandImage())
                .submit())
                .map(new io.reactivex.functions.Function<File, BrandResult>() {
                    @Override
                    public BrandResult apply(final File file) throws Exception {
                        return withFile(brandResult, file);
                    }
                });
    }

    // A failed brand is turned into EMPTY so the other brands still load; EMPTY is filtered out later.
    private static BrandResult onBrandError(final Throwable error) throws Exception {
        Log.error(SkinCareBrandCenter.class.getSimpleName(), "Download brand or products failed.", error);
        return BrandResult.EMPTY;
    }

    /**
     * Compares by identity with the sentinel; this filter keeps EMPTY out of onBrandLoaded and so
     * out of the cache.
     */
    private static boolean isNotEmpty(final BrandResult brandResult) throws Exception {
        return (brandResult != BrandResult.EMPTY);
    }

    // Default brands come first, followed by the remaining brands in their original order.
    private static Iterable<Pair<Ordering<SkinCareBrand>, BrandSummary>> pairWithOrdering(final BrandsResponse brands) {
        final List<BrandSummary> brandList = brands.getBrands();
        // Every pair shares one ordering built from the server's list order, not from the
        // default-first order below. The cache therefore sorts brands back into server order,
        // whatever order they are requested in or arrive.
        final Ordering<SkinCareBrand> ordering = brandOrdering(brandList);
        // Iterating a copy lets default brands be removed without touching the response's own
        // list.
        final Iterable<BrandSummary> brandListClone = new ArrayList<>(brandList);
        final Collection<Pair<Ordering<SkinCareBrand>, BrandSummary>> clazzations = new ArrayList<>();
        // Example: brands A, B (default), C, D (default) are requested in the order B, D, A, C.
        for (final Iterator<BrandSummary> brandIterator = brandListClone.iterator(); brandIterator.hasNext(); ) {
            final BrandSummary brand = brandIterator.next();
            if (brand.isDefault()) {
                clazzations.add(new Pair<Ordering<SkinCareBrand>, BrandSummary>(ordering, brand));
                brandIterator.remove();
            }
        }
        for (final BrandSummary brand : brandListClone) {
            clazzations.add(new Pair<Ordering<SkinCareBrand>, BrandSummary>(ordering, brand));
        }
        return clazzations;
    }

    /**
     * Ordering.explicit ranks ids by their position in the given list. A duplicated id makes it
     * throw IllegalArgumentException, and comparing a brand whose id is not in the list throws
     * ClassCastException. onResultOf applies the same rank to SkinCareBrand through its id.
     */
    private static Ordering<SkinCareBrand> brandOrdering(final Iterable<BrandSummary> brandList) {
        return Ordering.explicit(FluentIterable.from(brandList).transform(new Function<BrandSummary, String>() {
            @Override
            public String apply(final BrandSummary brand) {
                return brandKey(brand);
            }
        }).toList()).onResultOf(new Function<SkinCareBrand, String>() {
            @Override
            public String apply(final SkinCareBrand brand) {
                return brandKey(brand);
            }
        });
    }

    /**
     * The two overloads must give the same id for one brand, or the cache sort will not find that
     * brand in the ordering.
     */
    private static String brandKey(final SkinCareBrand brand) {
        return Objects.requireNonNull(brand).getId();
    }

    private static String brandKey(final BrandSummary brand) {
        return Objects.requireNonNull(brand).getBrandId();
    }

    // Products are requested in pages of 30.
    private static SingleSource<List<ProductWrapper>> fetchProductPages(final BrandSummary brand) {
        final List<ProductSummary> productList = brand.getProducts();
        final Collection<List<ProductSummary>> pages = new ArrayList<>();
        // Each range supplies start and end indices for subList, so the pages are views over the
        // summary's own product list rather than copies.
        final Iterator<RangeIterator.Range> pageIterator = new RangeIterator(productList.size(), 30);
        while (pageIterator.hasNext()) {
            final RangeIterator.Range page = pageIterator.next();
            final List<ProductSummary> summary = productList.subList(page.start, page.end);
            pages.add(summary);
        }
        // concatMap sends one page request at a time and waits for it before sending the next, so
        // products keep page order. flatMapIterable spreads out each page's products, and toList
        // gathers them into one list. A failing page fails the whole list and therefore the brand.
        return Observable.fromIterable(pages)
                .concatMap(new io.reactivex.functions.Function<List<ProductSummary>, ObservableSource<ProductListResponse>>() {
                    @Override
                    public ObservableSource<ProductListResponse> apply(final List<ProductSummary> pageContent) throws Exception {
                        return fetchProductBatch(pageContent);
                    }
                })
                .flatMapIterable(new io.reactivex.functions.Function<ProductListResponse, List<ProductWrapper>>() {
                    @Override
                    public List<ProductWrapper> apply(final ProductListResponse products) throws Exception {
                        return products.getProductIds();
                    }
                })
                .toList();
    }

    /**
     * Turns the single page request into an Observable so concatMap can chain the pages.
     */
    private static ObservableSource<ProductListResponse> fetchProductBatch(final List<ProductSummary> batch) throws Exception {
        return new NetworkRequests.TaskListRequest(batch)
                .fetch()
                .toObservable();
    }

    private static BrandResult withFile(BrandResult brandResult, File file) throws Exception {
        return brandResult;
    }

    /**
     * Keeps a cached brand only if getRankedProducts finds at least one product for it, and keeps
     * the cache's brand order. Validation happens inside that call, so with no brands cached no
     * argument is checked and the result is empty. With brands cached, a negative age or a score
     * outside 0 to 100 throws IllegalArgumentException.
     */
    public List<SkinCareBrand> findBrands(final int faceAge,
                                          final int spotScore,
                                          final int wrinkleScore,
                                          final int textureScore,
                                          final int darkCircleScore) {
        ThreadAssert.assertMainThread();
        return FluentIterable.from(cache.getBrands()).filter(new Predicate<SkinCareBrand>() {
            @Override
            public boolean apply(final SkinCareBrand brand) {
                return hasMatchingProducts(faceAge, spotScore, wrinkleScore, textureScore, darkCircleScore, brand);
            }
        }).toList();
    }

    private boolean hasMatchingProducts(final int faceAge,
                                        final int spotScore,
                                        final int wrinkleScore,
                                        final int textureScore,
                                        final int darkCircleScore,
                                        final SkinCareBrand brand) {
        return !getRankedProducts(Objects.requireNonNull(brand).getId(), faceAge, spotScore, wrinkleScore, textureScore, darkCircleScore).isEmpty();
    }

    /**
     * Only negative ages are rejected; there is no upper bound.
     */
    private static int validateAge(final int faceAge) {
        if (faceAge < 0) {
            throw new IllegalArgumentException("age is less than zero. age=" + faceAge);
        }
        return faceAge;
    }

    /**
     * Both ends are inclusive: 0 and 100 pass, while -1 and 101 throw.
     */
    private static int validateScore(final int score, final Product.Type type) {
        if ((score < 0) || (score > 100)) {
            throw new IllegalArgumentException(type.name() + " score is NOT in 0~100. score=" + score);
        }
        return score;
    }

    /**
     * Returns the cached immutable list for the brand, or null when no brand with that id has been
     * cached, as HashMap.get gives for a missing key. A null id throws NullPointerException.
     */
    public List<Product> getProducts(final String brandId) {
        ThreadAssert.assertMainThread();
        return cache.getProductsForBrand(Objects.requireNonNull(brandId, "brandId can't be null"));
    }

    /**
     * Keeps the products that carry a score for the type and rewraps each as a Product for that
     * type; products without a score for the type are dropped.
     */
    public List<Product> getProductsOfType(final String brandId, final Product.Type type) {
        ThreadAssert.assertMainThread();
        final List<Product> productsForBrand = getProducts(brandId);
        if (CollectionUtils.isEmpty(productsForBrand)) {
            Log.debug(SkinCareBrandCenter.class.getSimpleName(), "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }
        return FluentIterable.from(productsForBrand).filter(new Predicate<Product>() {
            @Override
            public boolean apply(final Product product) {
                return hasProductType(type, product);
            }
        }).transform(new Function<Product, Product>() {
            @Override
            public Product apply(final Product product) {
                return withType(type, product);
            }
        }).toList();
    }

    private static boolean hasProductType(final Product.Type type,
                                          final Product product) {
        return Objects.requireNonNull(product).getScore(Objects.requireNonNull(type)).isPresent();
    }

    private static Product withType(final Product.Type type,
                                    final Product product) {
        return new Product(Objects.requireNonNull(product), type);
    }

    /**
     * Pairs one skin-score type with the caller's value so the four inputs can be sorted; the
     * constructor validates the score.
     */
    private static final class TypeScore {

        private static final List<Product.Type> typeOrder = ImmutableList.of(
                Product.Type.SPOT,
                Product.Type.WRINKLE,
                Product.Type.TEXTURE,
                Product.Type.DARK_CIRCLE
        );

        // Lower scores first; equal scores keep the order of typeOrder.
        static final Comparator<TypeScore> comparator = new Comparator<TypeScore>() {
            @Override
            public int compare(final TypeScore lhs, final TypeScore rhs) {
                return compareScores(lhs, rhs);
            }
        };

        final Product.Type type;

        final int value;

        private TypeScore(final Product.Type type, final int value) {
            this.type = Objects.requireNonNull(type);
            this.value = validateScore(value, type);
        }

        /**
         * Subtraction cannot overflow, because values lie in 0 to 100 and indices in 0 to 3.
         * Example: spot 40, wrinkle 20, texture 40 and dark circle 90 sort as wrinkle, spot,
         * texture, dark circle. Spot comes before texture on the tie because of its typeOrder
         * index.
         */
        private static int compareScores(final TypeScore lhs, final TypeScore rhs) {
            if (lhs.value == rhs.value) {
                return (typeOrder.indexOf(lhs.type) - typeOrder.indexOf(rhs.type));
            } else {
                return (lhs.value - rhs.value);
            }
        }
    }

    /**
     * Ranks products so that lower-scored concerns come first. Types are taken in that order, and
     * every age-suitable product whose score for the type matches the caller's value is added
     * once, tagged with that type. It is then removed from later rounds, so a product that matches
     * several types is listed only under the lowest-scoring one. Example: with the order above, a
     * product matching both spot and texture appears once, under spot.
     */
    public List<Product> getRankedProducts(final String brandId,
                                           final int faceAge,
                                           final int spotScore,
                                           final int wrinkleScore,
                                           final int textureScore,
                                           final int darkCircleScore) {
        ThreadAssert.assertMainThread();
        validateAge(faceAge);
        // All four scores are validated here, before any product is read, so a bad score throws
        // even for a brand with no products.
        final List<TypeScore> scoreTypeValues = Ordering.from(TypeScore.comparator).immutableSortedCopy(Arrays.<TypeScore>asList(
                new TypeScore(Product.Type.SPOT, spotScore),
                new TypeScore(Product.Type.WRINKLE, wrinkleScore),
                new TypeScore(Product.Type.TEXTURE, textureScore),
                new TypeScore(Product.Type.DARK_CIRCLE, darkCircleScore)
        ));
        final List<Product> productsForBrand = getProducts(brandId);
        final ImmutableList.Builder<Product> rankedProducts = ImmutableList.builder();
        if (!CollectionUtils.isEmpty(productsForBrand)) {
            // A mutable copy is needed because productIterator.remove() is called, and the cached
            // list is immutable.
            final Iterable<Product> allProducts = new ArrayList<>(productsForBrand);
            for (final TypeScore typeScore : scoreTypeValues) {
                for (final Iterator<Product> productIterator = allProducts.iterator(); productIterator.hasNext(); ) {
                    final Product product = productIterator.next();
                    // Unsuitable products are skipped but stay in the copy, so each round checks
                    // and skips them again.
                    if (!product.isSuitableForAge(faceAge)) {
                        continue;
                    }
                    final Optional<Product.Score> oTypedScore = product.getScore(typeScore.type);
                    if (oTypedScore.isPresent() && oTypedScore.get().matches(typeScore.value)) {
                        productIterator.remove();
                        rankedProducts.add(new Product(product, typeScore.type));
                    }
                }
            }
        } else {
            Log.debug(SkinCareBrandCenter.class.getSimpleName(), "product list is empty");
        }
        return rankedProducts.build();
    }

    /**
     * Looks at one type only and removes nothing, returning every product of that type that suits
     * the age and whose score matches. Age and score are both checked before the empty check, so
     * bad arguments throw IllegalArgumentException even for a brand with no products.
     */
    public List<Product> getProductsByScore(final String brandId,
                                            final Product.Type type,
                                            final int faceAge,
                                            final int score) {
        ThreadAssert.assertMainThread();
        validateAge(faceAge);
        final List<Product> productsOfType = getProductsOfType(brandId, type);
        validateScore(score, type);
        if (CollectionUtils.isEmpty(productsOfType)) {
            Log.debug(SkinCareBrandCenter.class.getSimpleName(), "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }
        return FluentIterable.from(productsOfType).filter(new Predicate<Product>() {
            @Override
            public boolean apply(final Product product) {
                return matchesAge(faceAge, product);
            }
        }).filter(new Predicate<Product>() {
            @Override
            public boolean apply(final Product product) {
                return matchesScore(type, score, product);
            }
        }).toList();
    }

    private static boolean matchesAge(final int faceAge, final Product product) {
        return Objects.requireNonNull(product).isSuitableForAge(faceAge);
    }

    /**
     * Score.matches decides whether the caller's value fits the product's score for the type; a
     * product without that score does not match.
     */
    private static boolean matchesScore(final Product.Type type, final int score, final Product product) {
        final Optional<Product.Score> oTypedScore = Objects.requireNonNull(product).getScore(type);
        return (oTypedScore.isPresent() && oTypedScore.get().matches(score));
    }

    /**
     * Holds the loaded brands and their products on the main thread. Each put assigns a new
     * immutable brand list, so a list handed out earlier by getBrands is not changed by later
     * puts.
     */
    private static final class BrandProductCache {

        private List<SkinCareBrand> brands = Collections.emptyList();

        private final Map<String, ImmutableList<Product>> productsByBrand = new HashMap<>();

        /**
         * Appends the new brand and re-sorts the whole list with the result's ordering, which
         * keeps server order across puts. Products with no scores at all are dropped. A second put
         * for the same brand id replaces that brand's products in the map.
         */
        void put(final BrandResult brandResult) {
            final SkinCareBrand brand = SkinCareBrand.fromWrapper(brandResult.result, brandResult.brand);
            brands = brandResult.ordering.immutableSortedCopy(ListUtils.append(brands, brand));
            final ImmutableList<Product> products = FluentIterable.from(brandResult.products)
                    .transform(new Function<ProductWrapper, Product>() {
                        @Override
                        public Product apply(final ProductWrapper wrapper) {
                            return Product.from(wrapper);
                        }
                    })
                    .filter(new Predicate<Product>() {
                        @Override
                        public boolean apply(final Product product) {
                            return hasProducts(product);
                        }
                    })
                    .toList();
            productsByBrand.put(brand.getId(), products);
        }

        private static boolean hasProducts(final Product product) {
            return !Objects.requireNonNull(product).getScores().isEmpty();
        }

        List<SkinCareBrand> getBrands() {
            return brands;
        }

        List<Product> getProductsForBrand(final String brandId) {
            return productsByBrand.get(brandId);
        }
    }

    /**
     * Carries one brand through the load chain: the ordering shared by the load, the summary from
     * the brand list, the brand detail and the products gathered from all pages.
     */
    private static final class BrandResult {

        /**
         * Sentinel for a failed brand, recognised only by identity in isNotEmpty.
         */
        static final BrandResult EMPTY = new BrandResult(null, null, null, null);

        final Ordering<SkinCareBrand> ordering;

        final BrandSummary brand;

        final BrandWrapper result;

        final List<ProductWrapper> products;

        private BrandResult(final Ordering<SkinCareBrand> ordering,
                            final BrandSummary brand,
                            final BrandWrapper result,
                            final List<ProductWrapper> products) {
            this.ordering = ordering;
            this.brand = brand;
            this.result = result;
            this.products = products;
        }
    }

}
