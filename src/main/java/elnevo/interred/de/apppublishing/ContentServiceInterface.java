/*
 * Carries ContentService's eleven operations across the binder. Proxy packs each call into a
 * Parcel with the interface token, sends it under a fixed transaction code and unpacks the reply.
 * Stub.onTransact does the reverse on the service side: it checks the token, reads the arguments
 * in the same order and calls the implementation. Both sides must agree on the codes, the argument
 * order and the boolean encoding, an int of 1 or 0. Clients call asInterface on the binder they
 * receive and use the result the same way, whether it is local or remote.
 */
package elnevo.interred.de.apppublishing;

/**
 * The binder interface of ContentService, in the form the AIDL compiler writes it. A client in
 * the same process gets the service's own Stub back from asInterface (queryLocalInterface), so
 * its calls run directly on the service; other processes go through the Proxy.
 */
public interface ContentServiceInterface extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements elnevo.interred.de.apppublishing.ContentServiceInterface {
        /**
         * Interface token that every Proxy call writes and enforceInterface checks;
         * queryLocalInterface also looks it up, so both sides need the same string.
         */
        private static final java.lang.String DESCRIPTOR = "elnevo.interred.de.apppublishing.ContentServiceInterface";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which
            // is what lets asInterface skip the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an elnevo.interred.de.apppublishing.ContentServiceInterface
         * interface, generating a proxy if needed.
         */
        public static elnevo.interred.de.apppublishing.ContentServiceInterface asInterface(android.os.IBinder obj) {
            // A null binder, for example before the service is bound, gives a null interface
            // rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder lives in this process and was attached under this
            // descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof elnevo.interred.de.apppublishing.ContentServiceInterface))) {
                return ((elnevo.interred.de.apppublishing.ContentServiceInterface) iin);
            }
            // A binder from another process is wrapped, so every call on the result becomes a
            // transact.
            return new elnevo.interred.de.apppublishing.ContentServiceInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub is its own binder, whereas the Proxy returns the remote one.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // The system's query for the descriptor, answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_performLogin: {
                    // Throws SecurityException when the token the caller wrote is not DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    // Reads username, then password, the order in which the Proxy's performLogin
                    // writes them.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    this.performLogin(_arg0, _arg1);
                    // Writes the no-exception header that the Proxy's readException consumes
                    // before any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasValidLogin: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.hasValidLogin();
                    reply.writeNoException();
                    // A boolean goes over as an int, 1 for true and 0 for false; the Proxy reads
                    // any non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getConfigFromRemote: {
                    data.enforceInterface(descriptor);
                    this.getConfigFromRemote();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_collectGarbage: {
                    data.enforceInterface(descriptor);
                    this.collectGarbage();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startAutoDownload: {
                    data.enforceInterface(descriptor);
                    this.startAutoDownload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchPermissions: {
                    data.enforceInterface(descriptor);
                    this.fetchPermissions();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkIfIssueDownloadIsComplete: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0 = data.readString();
                    boolean _result = this.checkIfIssueDownloadIsComplete(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_fetchIssueFromRemote: {
                    data.enforceInterface(descriptor);
                    // The map's values are unparcelled with this class's loader, so custom
                    // Parcelable values must be loadable through it.
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    // Comes back as a HashMap whatever Map type the caller wrote.
                    java.util.Map _arg0 = data.readHashMap(cl);
                    this.fetchIssueFromRemote(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isDownloadRunning: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0 = data.readString();
                    boolean _result = this.isDownloadRunning(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_resumeDownload: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0 = data.readString();
                    this.resumeDownload(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelDownload: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0 = data.readString();
                    this.cancelDownload(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Other codes, including system ones, go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements elnevo.interred.de.apppublishing.ContentServiceInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Shared path of the calls that return nothing. It takes pooled parcels, writes the
             * token and, when the argument is non-null, one string. It then blocks in transact
             * (flags 0 is a two-way call) and rethrows any exception the reply reports. Calls
             * without an argument pass null, so only the token is sent.
             */
            private void transactVoid(int code, java.lang.String argument) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (argument != null) {
                        _data.writeString(argument);
                    }
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the pooled parcels go back even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Works like transactVoid but reads the int result after the exception header; a reply
             * int of 1 yields true and 0 yields false.
             */
            private boolean transactBoolean(int code, java.lang.String argument) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (argument != null) {
                        _data.writeString(argument);
                    }
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Written out in full because it sends two strings; their order must match the stub's
             * two readString calls.
             */
            @Override
            public void performLogin(java.lang.String username, java.lang.String password) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(username);
                    _data.writeString(password);
                    mRemote.transact(Stub.TRANSACTION_performLogin, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasValidLogin() throws android.os.RemoteException {
                return transactBoolean(Stub.TRANSACTION_hasValidLogin, null);
            }

            @Override
            public void getConfigFromRemote() throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_getConfigFromRemote, null);
            }

            @Override
            public void collectGarbage() throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_collectGarbage, null);
            }

            @Override
            public void startAutoDownload() throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_startAutoDownload, null);
            }

            @Override
            public void fetchPermissions() throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_fetchPermissions, null);
            }

            @Override
            public boolean checkIfIssueDownloadIsComplete(java.lang.String url) throws android.os.RemoteException {
                // The URL is the single string the stub reads for this code.
                return transactBoolean(Stub.TRANSACTION_checkIfIssueDownloadIsComplete, url);
            }

            @Override
            public void fetchIssueFromRemote(java.util.Map data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeMap writes each value through writeValue, so a value of a type Parcel
                    // cannot write fails here, before any transact.
                    _data.writeMap(data);
                    mRemote.transact(Stub.TRANSACTION_fetchIssueFromRemote, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isDownloadRunning(java.lang.String url) throws android.os.RemoteException {
                return transactBoolean(Stub.TRANSACTION_isDownloadRunning, url);
            }

            @Override
            public void resumeDownload(java.lang.String url) throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_resumeDownload, url);
            }

            @Override
            public void cancelDownload(java.lang.String url) throws android.os.RemoteException {
                transactVoid(Stub.TRANSACTION_cancelDownload, url);
            }
        }

        /**
         * The codes are FIRST_CALL_TRANSACTION plus 0 to 10 in declaration order. Proxy and Stub
         * share these constants, so both sides must be built from the same list, or calls reach
         * the wrong method.
         */
        static final int TRANSACTION_performLogin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_hasValidLogin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getConfigFromRemote = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_collectGarbage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_startAutoDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_fetchPermissions = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_checkIfIssueDownloadIsComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_fetchIssueFromRemote = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_isDownloadRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_resumeDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_cancelDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    }

    /**
     * Every method may throw RemoteException when reached through the Proxy, for example when the
     * service's process has died.
     */
    public void performLogin(java.lang.String username, java.lang.String password) throws android.os.RemoteException;

    public boolean hasValidLogin() throws android.os.RemoteException;

    public void getConfigFromRemote() throws android.os.RemoteException;

    public void collectGarbage() throws android.os.RemoteException;

    public void startAutoDownload() throws android.os.RemoteException;

    public void fetchPermissions() throws android.os.RemoteException;

    public boolean checkIfIssueDownloadIsComplete(java.lang.String url) throws android.os.RemoteException;

    /**
     * The map crosses the binder via writeMap and readHashMap, so its values must be types a
     * Parcel can carry.
     */
    public void fetchIssueFromRemote(java.util.Map data) throws android.os.RemoteException;

    public boolean isDownloadRunning(java.lang.String url) throws android.os.RemoteException;

    public void resumeDownload(java.lang.String url) throws android.os.RemoteException;

    public void cancelDownload(java.lang.String url) throws android.os.RemoteException;
}
