/*
 * Builds a glTF 2.0 model in memory and serializes it with Jackson. MeshBuilder.build feeds it
 * through the package-private methods: each addAccessor or addIndices call appends its bytes to
 * one growing byte stream as a new buffer view and accessor, and addMesh and addNode append meshes
 * and root nodes of the single scene. Materials come from addTextureMaterial or
 * addDefaultMaterial. They must be added before a builder that uses them is built, because the
 * primitive finds its material by its position in the current model. writeGltf wraps the byte
 * stream as buffer 0, writes the JSON and then replaces the model, so indices and materials from
 * before a write do not carry over.
 */
package com.talrotix.mesh;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.javagl.jgltf.impl.v2.Accessor;
import de.javagl.jgltf.impl.v2.Asset;
import de.javagl.jgltf.impl.v2.Buffer;
import de.javagl.jgltf.impl.v2.BufferView;
import de.javagl.jgltf.impl.v2.GlTF;
import de.javagl.jgltf.impl.v2.Image;
import de.javagl.jgltf.impl.v2.Material;
import de.javagl.jgltf.impl.v2.MaterialPbrMetallicRoughness;
import de.javagl.jgltf.impl.v2.Mesh;
import de.javagl.jgltf.impl.v2.Node;
import de.javagl.jgltf.impl.v2.Scene;
import de.javagl.jgltf.impl.v2.Texture;
import de.javagl.jgltf.impl.v2.TextureInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects a glTF model and writes it as one self-contained .gltf file: JSON with the buffer and
 * every image embedded as base64 data URIs. After each write the writer starts an empty model.
 */
public class GltfWriter {
	
	public enum GltfFormat {
		gltf
	}
	
	public enum AlphaMode {
		OPAQUE,		// opaque, one-sided
		OPAQUE_DS	// opaque, double-sided
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(GltfWriter.class);
	
	// The jgltf model classes hold the glTF property names as their fields
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
	
	/**
	 * Numeric codes that glTF uses for buffer view targets and accessor component types.
	 */
	private static final int ARRAY_BUFFER = 34962;
	private static final int ELEMENT_ARRAY_BUFFER = 34963;
	private static final int COMPONENT_FLOAT = 5126;
	private static final int COMPONENT_UNSIGNED_INT = 5125;
	/**
	 * Indexed by component count minus one: 1 gives SCALAR, 2 gives VEC2 and 3 gives VEC3. A size
	 * of 4 or more makes createAccessor throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ACCESSOR_TYPES = { "SCALAR", "VEC2", "VEC3" };
	
	private File _basePath = new File(".");
	private AlphaMode _alphaMode = AlphaMode.OPAQUE;
	private GlTF _gltf;
	private Scene _scene;
	/**
	 * reset sets this same map object as the model's extras, so entries that setMetaParam puts
	 * here later still appear in the written JSON.
	 */
	private Map<String, Object> _metaParams;
	/**
	 * Holds the bytes of every accessor of the current model; its size is the byte offset of the
	 * next buffer view.
	 */
	private ByteArrayOutputStream _binary;
	
	public GltfWriter() {
		reset();
	}
	
	/**
	 * Folder that the images named in addTextureMaterial are read from.
	 */
	public void setBasePath(File _basePath) {
		this._basePath = _basePath;
	}
	
	/**
	 * Applies to the materials added after this call.
	 */
	public void setAlphaMode(AlphaMode _alphaMode) {
		this._alphaMode = _alphaMode;
	}
	
	/**
	 * Kept in the extras of the model.
	 */
	public void setMetaParam(String _key, Object _value) {
		// Goes into the current model only: reset makes a new map, so a key set before writeGltf
		// is gone after it. A repeated key replaces the earlier value.
		_metaParams.put(_key, _value);
	}
	
	public Material addTextureMaterial(String _imageName) throws IOException {
		// The name is resolved against _basePath and also becomes the image name. A missing file
		// throws IOException before anything is added to the model.
		byte[] _imageBytes = Files.readAllBytes(new File(_basePath, _imageName).toPath());
		Image _image = new Image();
		_image.setName(_imageName);
		_image.setUri(String.format("data:%s;base64,%s", URLConnection.guessContentTypeFromName(_imageName),
				Base64.getEncoder().encodeToString(_imageBytes)));
		_gltf.addImages(_image);
		
		Texture _texture = new Texture();
		// The image and texture indices are the last positions of their lists, which holds because
		// each is appended just before. The texture gets no sampler.
		_texture.setSource(_gltf.getImages().size() - 1);
		_gltf.addTextures(_texture);
		
		TextureInfo _textureInfo = new TextureInfo();
		_textureInfo.setIndex(_gltf.getTextures().size() - 1);
		MaterialPbrMetallicRoughness _pbr = new MaterialPbrMetallicRoughness();
		_pbr.setBaseColorTexture(_textureInfo);
		return addMaterial(_pbr);
	}
	
	/**
	 * A material that shows the vertex colours.
	 */
	public Material addDefaultMaterial() {
		return addMaterial(new MaterialPbrMetallicRoughness());
	}
	
	public void writeGltf(File _outFile) throws IOException {
		// The file is created or truncated before serialization, and this try block closes it
		// because the mapper leaves streams open.
		try (FileOutputStream _fos = new FileOutputStream(_outFile)) {
			writeGltf(_fos, GltfFormat.gltf);
		}
		LOG.info("Wrote: {}", _outFile.getAbsolutePath());
	}
	
	public void writeGltf(OutputStream _os, GltfFormat _format) throws IOException {
		// With no accessor data no buffer is written, so a model with only materials or empty
		// nodes has no buffers entry. Every buffer view points at buffer 0, and that holds because
		// this is the only place a buffer is added. For example, accessors of 12 and 24 bytes give
		// byteLength 36.
		if (_binary.size() > 0) {
			Buffer _buffer = new Buffer();
			_buffer.setByteLength(_binary.size());
			_buffer.setUri("data:application/octet-stream;base64,"
					+ Base64.getEncoder().encodeToString(_binary.toByteArray()));
			_gltf.addBuffers(_buffer);
		}
		MAPPER.writeValue(_os, _gltf);
		// Runs only after writeValue returns; the next model starts every list, and so every
		// index, at 0 again.
		reset();
	}
	
	// =================================
	// Model building, used by MeshBuilder
	// =================================
	
	/**
	 * Adds float vectors of _size components, with their bounds, and returns the accessor index.
	 */
	int addAccessor(float[] _data, int _size) {
		// Four bytes per float, little-endian as glTF requires. The order is set before
		// asFloatBuffer because the view takes its buffer's byte order when it is created.
		ByteBuffer _bytes = ByteBuffer.allocate(_data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		_bytes.asFloatBuffer().put(_data);
		Float[] _min = new Float[_size];
		Float[] _max = new Float[_size];
		// The component of each value is its position modulo _size, and the first value of a
		// component seeds both bounds. Example: {1,5,2, 3,0,4} with size 3 gives min {1,0,2}, max
		// {3,5,4} and a count of 6 / 3 = 2.
		for (int _idx = 0; _idx < _data.length; _idx++) {
			int _component = _idx % _size;
			_min[_component] = (_min[_component] == null) ? _data[_idx] : Math.min(_min[_component], _data[_idx]);
			_max[_component] = (_max[_component] == null) ? _data[_idx] : Math.max(_max[_component], _data[_idx]);
		}
		Accessor _accessor = createAccessor(_bytes.array(), ARRAY_BUFFER, COMPONENT_FLOAT, _data.length / _size, _size);
		_accessor.setMin(_min);
		_accessor.setMax(_max);
		// createAccessor has just appended the accessor, so its index is the last one.
		return _gltf.getAccessors().size() - 1;
	}
	
	int addIndices(int[] _indices) {
		// Same byte layout as addAccessor, but stored as unsigned 32-bit SCALAR indices with one
		// entry per array element and no bounds.
		ByteBuffer _bytes = ByteBuffer.allocate(_indices.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		_bytes.asIntBuffer().put(_indices);
		createAccessor(_bytes.array(), ELEMENT_ARRAY_BUFFER, COMPONENT_UNSIGNED_INT, _indices.length, 1);
		return _gltf.getAccessors().size() - 1;
	}
	
	int getMaterialIndex(Material _material) {
		// Position in the current model's material list, as List.indexOf finds it. The result is
		// -1 when the material is not in this model, for example when it was added before the last
		// writeGltf.
		return _gltf.getMaterials().indexOf(_material);
	}
	
	int addMesh(Mesh _mesh) {
		_gltf.addMeshes(_mesh);
		return _gltf.getMeshes().size() - 1;
	}
	
	void addNode(Node _node) {
		_gltf.addNodes(_node);
		// Every node becomes a root of the one scene that reset made.
		_scene.addNodes(_gltf.getNodes().size() - 1);
	}
	
	// =================================
	// Private Methods
	// =================================
	
	private void reset() {
		_gltf = new GlTF();
		Asset _asset = new Asset();
		_asset.setVersion("2.0");
		_asset.setGenerator("gvis");
		_gltf.setAsset(_asset);
		
		_scene = new Scene();
		_gltf.addScenes(_scene);
		// That single scene is the default scene, index 0, so addNode can always append to _scene.
		_gltf.setScene(0);
		
		_metaParams = new LinkedHashMap<>();
		_gltf.setExtras(_metaParams);
		// A new stream, so buffer view offsets restart at 0.
		_binary = new ByteArrayOutputStream();
	}
	
	private Material addMaterial(MaterialPbrMetallicRoughness _pbr) {
		// Every material is non-metallic. The other PBR factors stay null, so they are left out of
		// the JSON and glTF's defaults apply.
		_pbr.setMetallicFactor(0.0f);
		Material _material = new Material();
		_material.setPbrMetallicRoughness(_pbr);
		// The alpha mode written is "OPAQUE" for both enum values. OPAQUE_DS only adds
		// doubleSided, and _alphaMode is read when the material is added.
		_material.setAlphaMode("OPAQUE");
		if (_alphaMode == AlphaMode.OPAQUE_DS) {
			_material.setDoubleSided(true);
		}
		_gltf.addMaterials(_material);
		return _material;
	}
	
	/**
	 * Appends the bytes to the buffer as a new buffer view. Every component is 4 bytes long, so
	 * each view stays aligned.
	 */
	private Accessor createAccessor(byte[] _bytes, int _target, int _componentType, int _count, int _size) {
		BufferView _bufferView = new BufferView();
		_bufferView.setBuffer(0);
		// The offset is read before the write, so each view starts where the previous one ended: a
		// first 12-byte call gets offset 0 and the next call gets offset 12.
		_bufferView.setByteOffset(_binary.size());
		_bufferView.setByteLength(_bytes.length);
		_bufferView.setTarget(_target);
		_binary.write(_bytes, 0, _bytes.length);
		_gltf.addBufferViews(_bufferView);
		
		Accessor _accessor = new Accessor();
		_accessor.setBufferView(_gltf.getBufferViews().size() - 1);
		_accessor.setComponentType(_componentType);
		_accessor.setCount(_count);
		_accessor.setType(ACCESSOR_TYPES[_size - 1]);
		_gltf.addAccessors(_accessor);
		return _accessor;
	}
}
